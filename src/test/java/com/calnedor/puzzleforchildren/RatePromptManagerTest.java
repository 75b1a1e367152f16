/*
 * Checks the rules under which the rating prompt shows: at least ten starts, a purchase that is
 * not recent, fewer than seven prompts already shown, and no earlier visit to the store page. Each
 * rule is broken in turn while the others hold, with the store state built through PurchaseStore
 * calls. The store URL is checked once the prompt qualifies.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatePromptManagerTest {
    private final Context cx = RuntimeEnvironment.getApplication();

    /**
     * Builds a new manager on each call, so every check reads the store's current state.
     */
    private boolean shows() throws Exception {
        return RatePromptManager.create(cx).shouldShowPrompt();
    }

    @Test
    public void promptsBuyersTwoDaysAfterTheirPurchaseFromTheTenthStartUpToSevenTimes() throws Exception {
        for (int i = 0; i < 10; i++) {
            PurchaseStore.incrementTimesStarted(cx);
        }
        assertFalse("for buyers only", shows());

        // A purchase dated now is too recent, while the one dated three days back below passes.
        PurchaseStore.setPurchased(cx, true, new Date());
        assertFalse("not on the day of the purchase", shows());

        PurchaseStore.setPurchased(cx, false, null);
        PurchaseStore.setPurchased(cx, true, new Date(System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS));
        assertTrue(shows());
        assertEquals("market://details?id=com.calnedor.puzzleforchildren", RatePromptManager.create(cx).getStoreUrl());

        // Seven shown prompts reach the cap, so no further prompt is allowed.
        for (int i = 0; i < 7; i++) {
            PurchaseStore.incrementReviewCount(cx);
        }
        assertFalse("shown seven times already", shows());

        // Resets the stored counters. The assertTrue after ten further starts shows that the start
        // and review counts both went back to values that let the prompt show.
        PurchaseStore.initDefaults(cx, true);
        PurchaseStore.setPurchased(cx, true, new Date(1000L));
        for (int i = 0; i < 9; i++) {
            PurchaseStore.incrementTimesStarted(cx);
        }
        assertFalse("fewer than ten starts", shows());
        PurchaseStore.incrementTimesStarted(cx);
        assertTrue(shows());
        PurchaseStore.setHasReviewed(cx, true);
        assertFalse("never after the store link was opened", shows());
    }
}
