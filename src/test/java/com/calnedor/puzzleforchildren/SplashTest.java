/*
 * Checks the two extras the splash screen can show. From the tenth start, an icon without an id
 * opens a promotion overlay. Tapping an app in the overlay opens a store link and then closes the
 * overlay, while its close button opens nothing. The rate prompt also needs a purchase dated three
 * days back. Its button works only after it has slid in, and then it opens the store page and
 * records the review.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Context cx = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        App.closeAll();
        Locale.setDefault(locale);
    }

    /**
     * Resets the stored defaults and then records the given number of earlier starts; the App
     * created afterwards counts as one more start.
     */
    private static void startedBefore(Context cx, int times) {
        PurchaseStore.initDefaults(cx, false);
        for (int i = 0; i < times; i++) {
            PurchaseStore.incrementTimesStarted(cx);
        }
    }

    /**
     * Finds the promotion icon as the first ImageView child of the container that has no id, and
     * returns null when none has been added.
     */
    private static View promoIcon(App app) {
        ViewGroup container = app.screen().getView().findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageView && child.getId() == View.NO_ID) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void fromTheTenthStartThePromoIconOpensAnOverlayWhoseAppOpensAStoreLinkAndCloses() {
        // Eight earlier starts plus this App make the ninth start, one short of the promotion.
        startedBefore(cx, 8);
        App app = new App();
        assertNull("ninth start", promoIcon(app));

        // English is set before the tenth start so that its set, which has three apps, includes
        // the second icon tapped below.
        Locale.setDefault(Locale.ENGLISH);
        app = new App();
        App.idle(4000);
        app.tap(promoIcon(app));
        SplashFragment splash = app.screen(SplashFragment.class);
        assertEquals(View.VISIBLE, splash.promoLayout.getVisibility());

        app.tap(splash.promoLayout.findViewById(R.id.promotion_promotion_icon_2));
        // getNextStartedActivity removes the intent it returns, so the null check further down
        // sees only activities started after this one.
        Intent link = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString(), link.getDataString().startsWith("market://details?id="));
        // 1300 ms gives the overlay time to close after the link opens.
        App.idle(1300);
        assertEquals(View.GONE, splash.promoLayout.getVisibility());

        app.tap(promoIcon(app));
        app.tap(splash.promoLayout.findViewById(R.id.promotion_close_button));
        assertEquals(View.GONE, splash.promoLayout.getVisibility());
        assertNull("close opens nothing", shadowOf(app.activity()).getNextStartedActivity());
    }

    @Test
    public void theRatePromptShowsOnlyUnderItsRulesAndOpensTheStorePage() {
        // Nine earlier starts make this App the tenth: enough starts, but no purchase yet.
        startedBefore(cx, 9);
        App app = new App();
        App.idle(4000);
        assertEquals("not a buyer", View.GONE, app.screen().getView().findViewById(R.id.splash_rate_layout).getVisibility());

        // 3 × 24 × 3600 × 1000 = 259,200,000 ms is three days; the App created next is the
        // eleventh start.
        PurchaseStore.setPurchased(cx, true, new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        app = new App();
        App.idle(1000);
        View rate = app.screen().getView().findViewById(R.id.splash_rate_button);
        assertEquals(View.VISIBLE, ((View) rate.getParent()).getVisibility());
        app.tap(rate);
        // A tap before the prompt has slid in is ignored. After 3000 ms more, the same tap opens
        // the store page and marks the app as reviewed.
        assertNull("not before it has slid in", shadowOf(app.activity()).getNextStartedActivity());
        App.idle(3000);
        app.tap(rate);
        Intent link = shadowOf(app.activity()).getNextStartedActivity();
        assertNotNull(link);
        assertEquals("market://details?id=com.calnedor.puzzleforchildren", link.getDataString());
        assertTrue(PurchaseStore.hasReviewed(cx));
    }
}
