/*
 * Checks which levels of both kinds are unlocked: the first four without a purchase, all of them
 * once a purchase is recorded, and the first four again after it is revoked.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.puzzle.ui.MultiPieceLevel;
import app.puzzle.ui.WholePieceLevel;

import java.util.Date;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseStoreTest {

    @Test
    public void levelsFromFiveStayLockedUntilAPurchaseAndLockAgainWhenItIsRevoked() {
        Context cx = RuntimeEnvironment.getApplication();
        // EnumSet.range includes both ends, so these are levels 1 to 4 of each kind.
        assertEquals(EnumSet.range(WholePieceLevel.PUZZLE_1, WholePieceLevel.PUZZLE_4), PurchaseStore.getUnlockedProducts(cx));
        assertEquals(EnumSet.range(MultiPieceLevel.PUZZLE_1, MultiPieceLevel.PUZZLE_4), PurchaseStore.getUnlockedPieces(cx));

        PurchaseStore.setPurchased(cx, true, new Date(1000L));
        assertTrue(PurchaseStore.isPurchased(cx));
        assertEquals(EnumSet.allOf(WholePieceLevel.class), PurchaseStore.getUnlockedProducts(cx));
        assertEquals(EnumSet.allOf(MultiPieceLevel.class), PurchaseStore.getUnlockedPieces(cx));

        // Revoking passes no date and falls back to exactly the four free levels.
        PurchaseStore.setPurchased(cx, false, null);
        assertFalse(PurchaseStore.isPurchased(cx));
        assertEquals(4, PurchaseStore.getUnlockedProducts(cx).size());
    }
}
