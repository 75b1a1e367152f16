/*
 * Stand-in for Google Play Billing, which no registry serves here: only the members the app
 * calls, answering as a store in which nothing is owned and nothing is offered for sale.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Answers every call from a local connection flag, never binding to the Google Play service as the
 * library does, and posts callbacks to the main thread.
 */
public final class BillingClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingResult result(int okCode) {
        return new BillingResult(connected ? okCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup always reports OK here, whereas the library's connection can fail or drop.
        connected = true;
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * The store offers no product.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult answer = result(BillingResponseCode.ITEM_UNAVAILABLE);
        handler.post(() -> listener.onProductDetailsResponse(answer, Collections.<ProductDetails>emptyList()));
    }

    /**
     * Nothing is owned.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult answer = result(BillingResponseCode.OK);
        handler.post(() -> listener.onQueryPurchasesResponse(answer, Collections.<Purchase>emptyList()));
    }

    /**
     * No purchase of this store exists to acknowledge.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer = result(BillingResponseCode.ITEM_UNAVAILABLE);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    /**
     * No product is offered, so no purchase flow starts.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Returns ITEM_UNAVAILABLE and shows nothing, unlike the library, which opens the Play
        // purchase screen.
        return result(BillingResponseCode.ITEM_UNAVAILABLE);
    }
}
