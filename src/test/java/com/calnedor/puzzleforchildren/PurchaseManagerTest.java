/*
 * Checks the purchase manager with the billing library it calls. After init and a drained main
 * looper it is ready, shows an empty price and grants nothing when a purchase is launched. A
 * purchase that the billing client reports as owned reaches the listener as exactly one grant.
 * PurchaseManager's static state is released after each test.
 */
package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    /**
     * Counts onGranted calls; each test gets a fresh instance, so the count starts at zero.
     */
    private int granted;
    private final PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
        @Override
        public void onGranted() {
            granted++;
        }

        @Override
        public void onRevoked() {
        }
    };

    @After
    public void release() {
        // PurchaseManager keeps its state statically, so it is released after each test and the
        // next init starts independently.
        PurchaseManager.release();
    }

    @Test
    public void theStoreStandInBecomesReadyButSellsNothing() {
        assertFalse(PurchaseManager.isReady());
        PurchaseManager.init(RuntimeEnvironment.getApplication(), listener);
        // The main looper is drained so that any work init posts has run before readiness is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nothing owned: ready for the unlock dialog", PurchaseManager.isReady());
        // An empty price string is expected, since nothing is offered for sale.
        assertEquals("", PurchaseManager.getPrice());

        PurchaseManager.launchPurchase(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, granted);
    }

    @Test
    public void aPurchaseTheStoreReportsIsGranted() throws Exception {
        PurchaseManager.init(RuntimeEnvironment.getApplication(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        StorePurchases.reportOwnedPurchase();
        // Checked without idling, because the grant arrives during the reportOwnedPurchase call
        // itself.
        assertEquals(1, granted);
    }
}
