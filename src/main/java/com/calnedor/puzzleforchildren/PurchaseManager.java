/*
 * Wraps in-app purchasing of a single unlock product behind static methods, choosing a Google Play
 * Billing or Amazon Appstore implementation when init runs. init creates one StoreManager,
 * attaches the caller's PurchaseListener and connects. Connection callbacks then fetch the product
 * price and the user's existing purchases, mark the manager ready and report ownership through
 * onGranted or onRevoked. launchPurchase starts the store's buy flow, and its outcome comes back
 * through the same listener. release disposes the manager so that a later init builds a fresh one.
 */
package com.calnedor.puzzleforchildren;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.iap.EntitlementRecord;
import com.amazon.iap.EntitlementsDataSource;
import com.amazon.iap.MySku;
import com.amazon.iap.UserIapData;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchaseManager {
    /**
     * The one shared store manager. It stays null until init succeeds and becomes null again after
     * release, and every static method below checks it first.
     */
    private static StoreManager manager;

    /**
     * Disposing before clearing stops store callbacks and retries; clearing lets the next init
     * create a new manager instead of being skipped.
     */
    static void release() {
        if (manager != null) {
            manager.dispose();
            manager = null;
        }
    }

    /**
     * Returns an empty string rather than null both when no manager exists and when no price has
     * arrived yet, since the price is only filled in by asynchronous store responses.
     */
    static String getPrice() {
        if (manager != null && manager.getPrice() != null) {
            return manager.getPrice();
        } else {
            return "";
        }
    }

    /**
     * Does nothing if a manager already exists, so repeated calls keep the first listener. The
     * application context is passed so the manager does not hold the caller's context. If no store
     * type matches, the exception is only printed and manager stays null, which turns every other
     * static method into a no-op, false or empty result.
     */
    public static void init(Context context, PurchaseListener listener) {
        if (manager == null) {
            try {
                manager = StoreManager.create(context.getApplicationContext());
                manager.setListener(listener);
                // The listener is set before connecting because connection callbacks may call
                // onGranted on it.
                manager.connect();
            } catch (ManagerUnavailableException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False until the chosen store reports setup data; callers can use it to decide whether a
     * purchase can be offered.
     */
    static boolean isReady() {
        if (manager != null) {
            return manager.isReady();
        } else {
            return false;
        }
    }

    /**
     * Silently ignored when init has not succeeded or after release.
     */
    static void launchPurchase(Activity activity) {
        if (manager != null) {
            manager.launchPurchase(activity);
        }
    }

    /**
     * Base for the store-specific managers: keeps the context, a readiness flag and the last
     * fetched price, and declares the lifecycle each store implements.
     */
    private static abstract class StoreManager {
        /**
         * Static, so the value is shared by every StoreManager instance and is not cleared by
         * dispose.
         */
        private static String price;
        private Context context;
        /**
         * Set to true by markReady and never reset in this class.
         */
        private boolean ready = false;

        StoreManager(Context context) {
            this.context = context;
        }

        /**
         * Chooses the implementation from PurchaseStore.getStore(); any store type other than the
         * two handled here throws, which init catches.
         */
        static StoreManager create(Context context) throws ManagerUnavailableException {
            if (PurchaseStore.getStore() == PurchaseStore.StoreType.GOOGLE_PLAY) {
                return new GooglePlayStoreManager(context);
            } else if (PurchaseStore.getStore() == PurchaseStore.StoreType.AMAZON) {
                return new AmazonStoreManager(context);
            } else {
                throw new ManagerUnavailableException("No Valid Manager found");
            }
        }

        protected Context getContext() {
            return context;
        }

        public abstract void setListener(PurchaseListener listener);

        public abstract void dispose();

        public abstract void connect();

        public abstract void launchPurchase(Activity activity);

        boolean isReady() {
            return ready;
        }

        void markReady() {
            ready = true;
        }

        String getPrice() {
            return price;
        }

        void setPrice(String price) {
            Log.d("purchase", "App price: " + price);
            this.price = price;
        }

        /**
         * Google Play Billing implementation. connect builds the BillingClient and starts the
         * connection; the state listener then loads price and past purchases, and disconnects
         * trigger delayed reconnects with growing delays.
         */
        private static class GooglePlayStoreManager extends StoreManager {
            /**
             * Posts to the main looper, so reconnect attempts run on the main thread. Being
             * static, the handler is shared by all instances.
             */
            private static final Handler retryHandler = new Handler(Looper.getMainLooper());
            private BillingClient billingClient;
            BillingClientStateListener billingStateListener;
            private PurchaseListener listener;
            /**
             * Delay before the next reconnect; scheduleRetry doubles it after each posting, up to
             * 15 minutes.
             */
            private long retryDelayMillis = 1000;
            /**
             * Cleared by dispose so that a disconnect after disposal schedules no reconnect.
             */
            private boolean retryEnabled = true;

            GooglePlayStoreManager(Context context) {
                super(context);
            }

            /**
             * On successful setup, runs two independent queries: product details to learn the
             * price, and owned in-app purchases to restore the unlock. Only the purchases query
             * marks the manager ready.
             */
            private BillingClientStateListener createConnectionListener() {
                return new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingSetupResult) {
                        // Response code 0 is BillingResponseCode.OK; any other setup result is
                        // ignored here, and a later disconnect is what triggers a retry.
                        if (billingSetupResult.getResponseCode() == 0) {
                            //Success
                            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("com.calnedor.puzzleforchildren.allthepuzzles")
                                    .setProductType("inapp")
                                    .build();

                            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                            productList.add(product);
                            QueryProductDetailsParams params = QueryProductDetailsParams
                                    .newBuilder()
                                    .setProductList(productList).build();
                            billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> queryProductDetailsResult) {
                                    // Takes the first entry because only one product id was
                                    // requested, and stores its formatted one-time price.
                                    if (billingResult.getResponseCode() == 0) {

                                        String price = (queryProductDetailsResult.get(0)).getOneTimePurchaseOfferDetails().getFormattedPrice();
                                        setPrice(price);
                                        Log.d("purchase", "Fetching products. Response code: " + billingResult.getResponseCode());
                                    } else {
                                        Log.e("purchase", "Error fetching products. Response code: " + billingResult.getResponseCode());
                                    }
                                }
                            });

                            // Restores an earlier purchase, for example after a reinstall, by
                            // asking the client for purchases of in-app type.
                            billingClient.queryPurchasesAsync(QueryPurchasesParams
                                            .newBuilder()
                                            .setProductType("inapp")
                                            .build(),
                                    new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult setupBillingResult, List<Purchase> list) {
                                            if (setupBillingResult.getResponseCode() == 0) {
                                                // No purchases means nothing to grant, so the
                                                // manager is ready straight away.
                                                if (list.isEmpty()) {
                                                    markReady();
                                                    return;
                                                }
                                                // Only the first purchase is examined; a single
                                                // product is sold.
                                                Purchase purchase = list.get(0);
                                                final int purchaseProductState = purchase.getPurchaseState();
                                                Log.d("purchase", "product state: " + purchaseProductState);
                                                // Only a PURCHASED state grants the unlock; a
                                                // pending purchase is acknowledged below but not
                                                // granted here.
                                                if (purchaseProductState == Purchase.PurchaseState.PURCHASED) {
                                                    listener.onGranted();
                                                    Log.d("purchase", "Found purchased product");
                                                }
                                                // An unacknowledged purchase is acknowledged with
                                                // its token; the acknowledgement result is only
                                                // logged and does not change what the listener was
                                                // told.
                                                if (!purchase.isAcknowledged()) {
                                                    Log.i("Purchase", "onPurchasesUpdated: purchase was not acknowledged. Doing it");
                                                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();
                                                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                                        @Override
                                                        public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
                                                            if (ackResult.getResponseCode() == 0) {
                                                                Log.i("Purchase", "Acknowledged correctly");
                                                            } else {
                                                                Log.e("Purchase", "Not Acknowledged correctly. Response Code: " + ackResult.getResponseCode());
                                                            }
                                                        }
                                                    };
                                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

                                                    if (purchaseProductState == Purchase.PurchaseState.PURCHASED) {
                                                        listener.onGranted();
                                                        Log.d("purchase", "Found purchased product");
                                                    }
                                                }
                                                // Reached for every successful query with a
                                                // non-empty list, even when the purchase is not in
                                                // PURCHASED state. On a failed query the manager is
                                                // not marked ready by this path.
                                                markReady();
                                            } else {
                                                // Picks a log message by response code; no retry is
                                                // scheduled for a failed purchases query.
                                                String message;
                                                if (setupBillingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                                                    message = "Error querying for purchases. Error response code: " + setupBillingResult.getResponseCode();
                                                } else if (setupBillingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                                    message = "Error querying for purchases, developer error";
                                                } else {
                                                    message = "Error querying for purchases: error code " + setupBillingResult.getResponseCode();
                                                }
                                                Log.e("purchase", message);
                                            }
                                        }
                                    });
                        }
                    }

                    // Lost connections reconnect after a delay instead of immediately.
                    @Override
                    public void onBillingServiceDisconnected() {
                        scheduleRetry();
                    }
                };
            }

            /**
             * Receives results of billing flows started by launchPurchase and grants the unlock
             * for a completed or already-owned purchase.
             */
            private PurchasesUpdatedListener createPurchaseListener() {
                return new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // An OK result with no purchases is treated as unexpected and only
                            // logged.
                            if (list.isEmpty()) {
                                Log.e("Purchase", "onPurchasesUpdated: The purchase shouldn't be empty");
                                return;
                            }
                            Purchase purchase = list.get(0);
                            final int purchaseProductState = purchase.getPurchaseState();
                            Log.d("purchase", "product state: " + purchaseProductState);
                            if (purchaseProductState == Purchase.PurchaseState.PURCHASED) {
                                listener.onGranted();
                                Log.d("purchase", "Found purchased product");
                            }
                            // Same acknowledgement step as in the restore path, so a fresh
                            // purchase is acknowledged right after it is granted.
                            if (!purchase.isAcknowledged()) {
                                Log.i("Purchase", "onPurchasesUpdated: purchase was not acknowledged. Doing it");
                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
                                        if (ackResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            Log.i("Purchase", "Acknowledged correctly");
                                        } else {
                                            Log.e("Purchase", "Not Acknowledged correctly. Response Code: " + ackResult.getResponseCode());
                                        }
                                    }
                                };
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            getListener().onGranted();
                        } else {
                            String message;
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                                message = "onPurchasesUpdate error. Response Code: ";
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                message = "onPurchasesUpdate developer error. Response Code: ";
                            } else {
                                message = "onPurchasesUpdate. not known error. Response Code: ";
                            }
                            Log.e("Purchase", message + billingResult.getResponseCode());
                        }
                    }
                };
            }

            /**
             * Reuses the stored state listener so a reconnect runs the same price and purchase
             * queries. The null checks cover a client cleared by dispose, and a
             * NullPointerException is logged instead of propagating.
             */
            private void retryConnection() {
                try {
                    if (billingClient != null && billingStateListener != null) {
                        billingClient.startConnection(billingStateListener);
                    }
                } catch (NullPointerException e) {
                    Log.i("purchase", "retryBillingServiceConnectionWithExponentialBackoff: NullPointerException " + e.getMessage());
                }
            }

            private void scheduleRetry() {
                if (retryEnabled) {
                    // The delay is read before it is doubled, so the first retry waits 1 second.
                    // Delays run 1, 2, 4 and so on up to 512 seconds; the next doubling gives 1024
                    // seconds, which is capped to 900 seconds for that retry and all later ones.
                    retryHandler.postDelayed(this::retryConnection, retryDelayMillis);
                    retryDelayMillis = Math.min(retryDelayMillis * 2, 900000L); // Exponential backoff, max 15 minutes
                }
            }

            @Override
            public void dispose() {
                // Disabling retries first means a disconnect caused by endConnection does not
                // schedule another connect. A retry already posted finds billingClient null and
                // does nothing, once the client has been cleared.
                retryEnabled = false;
                if (billingClient != null) {
                    try {
                        billingClient.endConnection();
                        billingClient = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Must run before launchPurchase, which uses billingClient without a null check. The
             * state listener is stored so retryConnection can reuse it.
             */
            @Override
            public void connect() {
                PurchasesUpdatedListener purchaseListener = this.createPurchaseListener();

                billingClient = BillingClient.newBuilder(getContext())
                        .setListener(purchaseListener)
                        .enablePendingPurchases()
                        .build();

                billingStateListener = createConnectionListener();
                billingClient.startConnection(
                        billingStateListener);
            }

            /**
             * Queries product details again on every launch, refreshes the stored price from the
             * result, then opens the billing flow for the first returned product. The activity
             * parameter is only needed for launchBillingFlow. A failed query is logged and no flow
             * is shown.
             */
            @Override
            public void launchPurchase(final Activity activity) {
                Log.d("GOOGLEPLAY", "Upgrade button clicked; launching purchase flow for upgrade.");

                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.calnedor.puzzleforchildren.allthepuzzles")
                        .setProductType("inapp")
                        .build();

                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(product);
                QueryProductDetailsParams params = QueryProductDetailsParams
                        .newBuilder()
                        .setProductList(productList).build();

                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> queryProductDetailsResult) {
                        if (billingResult.getResponseCode() == 0) {
                            String price = (queryProductDetailsResult.get(0)).getOneTimePurchaseOfferDetails().getFormattedPrice();
                            setPrice(price);
                            BillingFlowParams.ProductDetailsParams productDetailsParam;
                            productDetailsParam = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(queryProductDetailsResult.get(0))
                                    .build();
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamList = new ArrayList<>();
                            productDetailsParamList.add(productDetailsParam);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamList)
                                    .build();
                            Log.d("purchase", "Launching billing flow");
                            billingClient.launchBillingFlow(activity, billingFlowParams);
                        } else {
                            Log.e("purchase", "Error fetching products. Response code: " + billingResult.getResponseCode());
                        }
                    }
                });
            }

            PurchaseListener getListener() {
                return listener;
            }

            @Override
            public void setListener(PurchaseListener listener) {
                this.listener = listener;
            }
        }

        /**
         * Amazon Appstore implementation. connect creates an observer that registers for
         * PurchasingService callbacks and then requests user data, product data and purchase
         * updates; the observer does the receipt handling and reports back through this manager.
         */
        private static class AmazonStoreManager extends StoreManager {
            private AmazonPurchaseObserver observer;
            private PurchaseListener listener;

            AmazonStoreManager(Context context) {
                super(context);
            }

            /**
             * Collects the SKU string of every MySku value; the answer arrives asynchronously in
             * onProductDataResponse.
             */
            private void requestProductData() {
                final Set<String> productSkus = new HashSet<>();
                for (final MySku sku : MySku.values()) {
                    productSkus.add(sku.getSku());
                }
                PurchasingService.getProductData(productSkus);
            }

            @Override
            public void dispose() {
                // Clearing the listener and releasing the observer closes the entitlements store;
                // release also drops the observer's owner reference.
                listener = null;
                if (observer != null) {
                    observer.release();
                }
                observer = null;
            }

            /**
             * Releases any previous observer before creating a new one, so only one entitlements
             * store stays open.
             */
            @Override
            public void connect() {
                if (observer != null) {
                    observer.release();
                }
                observer = new AmazonPurchaseObserver(getContext(), this);
                // The observer is created first because it registers itself with
                // PurchasingService, which must happen before these requests so their responses
                // have a receiver. getPurchaseUpdates(false) asks for updates since the last sync
                // rather than the full history.
                PurchasingService.getUserData();
                requestProductData();
                PurchasingService.getPurchaseUpdates(false);
            }

            /**
             * The activity is not used; Amazon's purchase flow is started by the observer.
             * Requires connect to have run, since observer is dereferenced without a check.
             */
            @Override
            public void launchPurchase(Activity activity) {
                observer.requestPurchase();
            }

            @Override
            public void setListener(PurchaseListener listener) {
                this.listener = listener;
            }

            PurchaseListener getListener() {
                return listener;
            }

            /**
             * Receives all PurchasingService callbacks, keeps the current user and marketplace,
             * stores entitlements locally, and reports grants, revocations, price and readiness to
             * its owner manager.
             */
            private static class AmazonPurchaseObserver implements PurchasingListener {
                private UserIapData userIapData;
                private AmazonStoreManager owner;
                private EntitlementsDataSource entitlements;

                /**
                 * Registers and opens the entitlements store before any response can arrive, so
                 * receipt handling can write to it.
                 */
                AmazonPurchaseObserver(Context context, AmazonStoreManager owner) {
                    this.owner = owner;
                    this.entitlements = new EntitlementsDataSource(context);
                    PurchasingService.registerListener(context, this);
                    this.open();
                }

                private void notifyPurchaseComplete() {
                    owner.getListener().onGranted();
                }

                /**
                 * A receipt whose SKU, resolved for the user's marketplace, is not the
                 * all-categories SKU is reported to the store as UNAVAILABLE and not granted.
                 * Relies on userIapData, which both callers set through updateUser before
                 * processing receipts.
                 */
                private void grantEntitlement(final Receipt receipt, final UserData userData) {
                    if (MySku.fromSku(receipt.getSku(), this.userIapData.getAmazonMarketplace()) != MySku.ALL_CATEGORIES_SKU) {
                        Log.w("AMAZONAPPSTORE", "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                        return;
                    }
                    // Records the entitlement, tells the listener, then reports FULFILLED. If any
                    // step throws, the error is only logged and no fulfillment result is sent for
                    // this receipt.
                    try {
                        recordEntitlement(receipt, userData.getUserId());
                        owner.getListener().onGranted();
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    } catch (final Throwable e) {
                        Log.e("AMAZONAPPSTORE", "Failed to grant entitlement purchase, with error " + e.getMessage());
                    }
                }

                /**
                 * Canceled receipts revoke, all others go through the grant checks; errors from
                 * either path are logged rather than passed to the store callback.
                 */
                private void handleReceipt(final Receipt receipt, final UserData userData) {
                    try {
                        if (receipt.isCanceled()) {
                            revokeEntitlement(receipt, userData.getUserId());
                        } else {
                            this.grantEntitlement(receipt, userData);
                        }
                    } catch (final Throwable e) {
                        Log.d("AMAZONAPPSTORE", "purchase error", e);
                    }
                }

                /**
                 * Finds the stored record by receipt id, or, when the receipt has none, by the
                 * user's latest record for the SKU and takes its receipt id from there.
                 */
                private void revokeEntitlement(final Receipt receipt, final String receivedUserId) {
                    String receiptId = receipt.getReceiptId();
                    EntitlementRecord record;
                    if (receiptId == null) {
                        record = entitlements.getLatestEntitlementRecordBySku(receivedUserId, receipt.getSku());
                        receiptId = record.getReceiptId();
                    } else {
                        record = entitlements.getEntitlementRecordByReceiptId(receiptId);
                    }

                    // Nothing stored for this receipt means nothing was granted, so the listener
                    // is not told about a revocation.
                    if (record == null) {
                        // If record does not exist, then there is no entitlement to revoke
                        return;
                    }

                    // If already cancelled, then don't process it again.
                    if (record.getCancelDate() != -1 && record.getCancelDate() <= System.currentTimeMillis()) {
                        // A cancel date of -1 marks an active record, as written by
                        // recordEntitlement; any past cancel date means the record was already
                        // revoked.
                        return;
                    }

                    // Uses the receipt's own cancel date when present, otherwise the current time,
                    // then notifies onRevoked once the record is updated.
                    final long date = receipt.getCancelDate() != null ? receipt.getCancelDate().getTime() : System.currentTimeMillis();
                    entitlements.cancelEntitlement(receiptId, date);
                    owner.getListener().onRevoked();
                }

                /**
                 * Missing dates are stored as -1; for example an active receipt is stored with a
                 * cancelDate of -1, which revokeEntitlement treats as not canceled.
                 */
                private void recordEntitlement(final Receipt receipt, final String receivedUserId) {
                    final long purchaseDate = receipt.getPurchaseDate() != null ? receipt.getPurchaseDate().getTime() : -1;
                    final long cancelDate = receipt.isCanceled() ? receipt.getCancelDate().getTime() : -1;

                    entitlements.insertOrUpdateEntitlementRecord(receipt.getReceiptId(), receivedUserId, receipt.getSku(), purchaseDate, cancelDate);
                }

                /**
                 * A null user id clears the stored user. A new object is created only when the
                 * user id differs, so for the same user the first marketplace seen is kept.
                 */
                private void updateUser(final String userId, final String marketPlace) {
                    if (userId == null) {
                        if (userIapData != null) {
                            userIapData = null;
                        }
                    } else {
                        if (userIapData == null || !userId.equals(userIapData.getAmazonUserId())) {
                            this.userIapData = new UserIapData(userId, marketPlace);
                        }
                    }
                }

                void open() {
                    entitlements.open();
                }

                void close() {
                    entitlements.close();
                }

                /**
                 * Closes the entitlements store once and drops the owner; callbacks arriving
                 * afterwards would find the owner missing.
                 */
                void release() {
                    if (entitlements != null) {
                        close();
                        entitlements = null;
                    }
                    owner = null;
                }

                /**
                 * Only entitlement receipts are handled; subscriptions and any other product type
                 * are ignored.
                 */
                void processReceipt(final String requestId, final Receipt receipt, final UserData data) {
                    switch (receipt.getProductType()) {
                        case ENTITLED:
                            this.handleReceipt(receipt, data);
                            break;
                        case SUBSCRIPTION:
                        default:
                            break;
                    }
                }

                /**
                 * Requests the all-categories SKU; the outcome arrives later in
                 * onPurchaseResponse.
                 */
                void requestPurchase() {
                    final String requestId = PurchasingService.purchase(MySku.ALL_CATEGORIES_SKU.getSku()).toString();
                    Log.d("AMAZONAPPSTORE", "Doing purchase, request id " + requestId);
                }

                /**
                 * On success, scans the returned products, stores the price of the all-categories
                 * SKU on the owner, and marks the owner ready. Failed and unsupported statuses are
                 * only logged and nothing is retried here.
                 */
                @Override
                public void onProductDataResponse(final ProductDataResponse response) {
                    final ProductDataResponse.RequestStatus status = response.getRequestStatus();
                    Log.d("AMAZONAPPSTORE", "onProductDataResponse: RequestStatus (" + status + ")");
                    switch (status) {
                        case SUCCESSFUL:
                            Log.d("AMAZONAPPSTORE", "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                            final Set<String> unavailableSkus = response.getUnavailableSkus();
                            Log.d("AMAZONAPPSTORE", "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

                            final Map<String, Product> products = response.getProductData();
                            for (final Map.Entry<String, Product> product : products.entrySet()) {

                                String s = product.getKey();

                                Product value = product.getValue();
                                if (MySku.ALL_CATEGORIES_SKU.getSku().equals(s)) {
                                    String price = value.getPrice();
                                    Log.d("AMAZONAPPSTORE", "the price is " + price);
                                    owner.setPrice(price);
                                }
                            }
                            // Readiness is also set by a successful user data response, so the
                            // manager becomes ready on whichever of the two arrives first.
                            owner.markReady();
                            break;
                        case FAILED:
                            Log.d("AMAZONAPPSTORE", "onProductDataResponse: failed, should retry request");
                            break;
                        case NOT_SUPPORTED:
                            Log.d("AMAZONAPPSTORE", "onProductDataResponse: NOT_SUPPORTED, should retry request");
                            break;
                    }
                }

                /**
                 * For SUCCESSFUL, the user is updated before the receipt is processed so
                 * grantEntitlement can resolve the marketplace. Only SUCCESSFUL and
                 * ALREADY_PURCHASED break out of the switch and reach notifyPurchaseComplete;
                 * every other status returns without notifying the listener.
                 */
                @Override
                public void onPurchaseResponse(final PurchaseResponse response) {
                    final String requestId = response.getRequestId().toString();
                    final String userId = response.getUserData().getUserId();
                    final PurchaseResponse.RequestStatus status = response.getRequestStatus();
                    Log.d("AMAZONAPPSTORE", "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
                    switch (status) {
                        case SUCCESSFUL:
                            final Receipt receipt = response.getReceipt();
                            this.updateUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                            Log.d("AMAZONAPPSTORE", "onPurchaseResponse: receipt json:" + receipt.toJSON());
                            processReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                            break;
                        case ALREADY_PURCHASED:
                            Log.i("AMAZONAPPSTORE", "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
                            break;
                        case INVALID_SKU:
                            Log.d("AMAZONAPPSTORE", "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already. sku " + response.getReceipt().getSku());
                            return;
                        case FAILED:
                            Log.d("AMAZONAPPSTORE", "onPurchaseResponse: failed so remove purchase request from local storage");
                            return;
                        case NOT_SUPPORTED:
                            Log.d("AMAZONAPPSTORE", "onPurchaseResponse: Not supported so remove purchase request from local storage");
                            return;
                        default:
                            return;
                    }
                    notifyPurchaseComplete();
                }

                /**
                 * Updates the user first so receipt processing has the current marketplace, then
                 * handles each receipt in order. When the response reports more data, another
                 * request fetches the next batch, which arrives in this method again.
                 */
                @Override
                public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
                    Log.d("AMAZONAPPSTORE", "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() +
                            ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId ("
                            + response.getUserData().getUserId() + ")");
                    switch (response.getRequestStatus()) {
                        case SUCCESSFUL:
                            this.updateUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                            for (final Receipt receipt : response.getReceipts()) {
                                processReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                            }
                            if (response.hasMore()) {
                                PurchasingService.getPurchaseUpdates(false);
                            }
                            break;
                        case FAILED:
                            Log.d("AMAZONAPPSTORE", "onProductDataResponse: failed, should retry request");
                            break;
                        case NOT_SUPPORTED:
                            Log.d("AMAZONAPPSTORE", "onProductDataResponse: not supported, should retry request");
                            break;
                    }
                }

                /**
                 * A successful response stores the user and marketplace and marks the owner ready;
                 * failure or no support clears any stored user.
                 */
                @Override
                public void onUserDataResponse(final UserDataResponse response) {
                    Log.d("AMAZONAPPSTORE", "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");
                    final UserDataResponse.RequestStatus status = response.getRequestStatus();
                    switch (status) {
                        case SUCCESSFUL:
                            Log.d("AMAZONAPPSTORE", "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                            updateUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                            owner.markReady();
                            break;
                        case FAILED:
                        case NOT_SUPPORTED:
                            Log.d("AMAZONAPPSTORE", "onUserDataResponse " + (status == UserDataResponse.RequestStatus.FAILED ? "failed" : "not supported") + ", status code is " + status);
                            updateUser(null, null);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Thrown by StoreManager.create when no supported store is configured; init catches it.
     */
    static class ManagerUnavailableException extends Exception {

        ManagerUnavailableException(String message) {
            super(message);
        }

    }

    /**
     * Callbacks the app implements to unlock or relock content. Only the Amazon path calls
     * onRevoked.
     */
    public abstract static class PurchaseListener {
        public abstract void onGranted();

        public abstract void onRevoked();
    }


}
