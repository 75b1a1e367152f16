/*
 * Checks when the cross-promotion appears and which apps it lists for a given device language. The
 * start count is built up with PurchaseStore. Each PromotionSet is created right after the default
 * locale is set, and the @After puts the locale back.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromotionViewFactoryTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Sets the default locale before create(), so the set is built for that language.
     */
    private static PromotionViewFactory.PromotionSet setFor(String language) {
        Locale.setDefault(new Locale(language));
        return PromotionViewFactory.PromotionSet.create();
    }

    @Test
    public void offersOneToThreeAppsByTheDeviceLanguageFromTheTenthStart() {
        Context cx = RuntimeEnvironment.getApplication();
        // Nine starts are one short, because the promotion begins at the tenth.
        for (int i = 0; i < 9; i++) {
            PurchaseStore.incrementTimesStarted(cx);
        }
        assertFalse(PromotionViewFactory.shouldShowPromotion(cx));
        PurchaseStore.incrementTimesStarted(cx);
        assertTrue(PromotionViewFactory.shouldShowPromotion(cx));

        assertArrayEquals(new int[]{R.drawable.app_icon_in_popup_2}, setFor("fi").popupIconResIds);
        assertEquals(R.drawable.app_icon_2, setFor("ja").selectedIconRes);
        assertEquals(3, setFor("en").storeUrls.length);
        assertTrue(setFor("en").storeUrls[1].startsWith("market://details?id="));

        // Repeated twenty times, with either of the two apps accepted as the corner icon, so every
        // create call's choice is checked against the apps the overlay offers.
        for (int i = 0; i < 20; i++) {
            PromotionViewFactory.PromotionSet danish = setFor("da");
            assertArrayEquals(new int[]{R.drawable.app_icon_in_popup_1, R.drawable.app_icon_in_popup_2},
                    danish.popupIconResIds);
            assertTrue("the corner icon shows an app the overlay offers",
                    danish.selectedIconRes == R.drawable.app_icon_1 || danish.selectedIconRes == R.drawable.app_icon_2);
        }
    }
}
