/*
 * Reaches through private fields, from PurchaseManager's static manager to its billing client and
 * then to that client's purchases listener. It calls the listener directly with an OK result and
 * one purchased item, as the store does for a completed purchase. The grant therefore happens on
 * the calling thread, during this call.
 */
package com.calnedor.puzzleforchildren;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Test code only: makes the store stand-in report an owned "all puzzles" purchase to the app.
 */
final class StorePurchases {
    private StorePurchases() {
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, so each lookup names the
     * class that declares the field. A null owner reads a static field.
     */
    private static Object read(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * PurchaseManager must have been initialised first; otherwise the manager read is null and
     * getClass throws.
     */
    static void reportOwnedPurchase() throws ReflectiveOperationException {
        Object manager = read(PurchaseManager.class, null, "manager");
        BillingClient client = (BillingClient) read(manager.getClass(), manager, "billingClient");
        PurchasesUpdatedListener listener =
                (PurchasesUpdatedListener) read(BillingClient.class, client, "purchasesUpdatedListener");
        listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(new Purchase("test-token", Purchase.PurchaseState.PURCHASED, false)));
    }
}
