/*
 * Wraps the Google Play billing client behind a shared instance that connects lazily, since each
 * billing call goes through runWhenReady and only runs once setup has succeeded. Purchase results
 * arrive in onPurchasesUpdated, either live or from queryPurchases, and are passed on to a single
 * replaceable BillingCallback. A caller then hands each purchase with its order id to
 * handlePurchase, which checks the order cached in PrefsStore before asking the server to verify
 * it. Consumption is deduplicated through a set of consumed tokens, and a successful consume
 * deletes the unlocked cache entry. The connected flag, callback and cache are shared by every
 * path.
 */
package com.syrelia.sdk.google;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import sdk.api.AccountRequests;
import sdk.api.SdkConfig;

import response.ApiResponse;
import response.ResponseCallback;

import model.OrderCache;

import analytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import util.PrefsStore;
import util.Logger;

/**
 * Process-wide wrapper around BillingClient. Orders are cached in PrefsStore under "Order" plus
 * the product id. Flow: purchase update, callback, handlePurchase, notifyOrder, verifyGooglePurchase, consume,
 * then removal of the unlocked cache entry.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Created by the first getInstance call and kept for the process, so it holds the Activity
     * passed on that first call; later arguments are ignored.
     */
    private static BillingManager sInstance;

    private BillingClient billingClient;

    /**
     * Filled by handlePurchase without duplicates (by equals) and cleared each time a purchase
     * query result comes back.
     */
    private final List<Purchase> purchases = new ArrayList<>();

    /**
     * May be null at any time; every use checks it first. Only one callback is held, and
     * setCallback replaces it.
     */
    private BillingCallback callback;

    /**
     * Used both as the PrefsStore context for the order cache and as the host for
     * launchBillingFlow.
     */
    private final Activity activity;

    /**
     * Created on the first consumeAsync call; a token is added only after its consume returns OK.
     */
    private Set<String> consumedTokens;

    /**
     * Set true only by a successful setup and false on disconnect; runWhenReady reads it to decide
     * whether to reconnect first.
     */
    private boolean connected;

    /**
     * Stays -1 until the first setup finishes, then holds the most recent setup result whether or
     * not it was OK.
     */
    private int lastResponseCode = -1;

    /**
     * Builds the client with this object as its purchases listener but does not connect; the first
     * runWhenReady call starts the connection.
     */
    public BillingManager(Activity activity) {
        Logger.debug("BillingManager", "Creating Billing client.");
        this.activity = activity;
        billingClient = BillingClient.newBuilder(this.activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        Logger.debug("BillingManager", "Starting setup.");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            Logger.info("BillingManager", "onPurchasesUpdated() - chasesSize:" + purchases.size());
            if (callback != null) callback.onPurchasesUpdated(purchases);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (callback != null)
                callback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            // Handle an error caused by a user cancelling the purchase flow.
            Logger.info("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The owned purchase is fetched again, and its result re-enters this method through
            // handleQueryResult, so an OK query delivers it like a new purchase and no error is
            // reported here.
            queryPurchases();
        } else {
            Logger.info("BillingManager", "onPurchasesUpdated() got unknown responseCode: " + billingResult.getResponseCode());
            if (callback != null)
                callback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * Sends the purchase to the server together with the orderId cached for its first product.
     * Nothing is sent when that cache entry is gone.
     */
    private void uploadPurchaseLog(final Purchase purchase, String message) {
        String sku = purchase.getProducts().get(0);
        OrderCache order = getOrder(sku);
        if (order == null) {
            Logger.info("BillingManager", "Oder info was already to be removed...");
            return;
        }
        Logger.info("ReadOrder", order.toString());
        String orderId = order.getOrderId();
        AccountRequests.reportPaymentFailure(purchase.getOriginalJson(),
                purchase.getSignature(),
                orderId,
                purchase.getPurchaseTime(),
                message,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Object obj) {

                    }
                    @Override
                    public void onSuccess(String m) {
                        Logger.info("BillingManager", "Upload onSuccess : " + m);
                        try {
                            ApiResponse<String> response = JSON.parseObject(m, new TypeReference<ApiResponse<String>>() {
                            });
                            // Only messageCode 10770 is treated as success; any other reply, or a
                            // parse error caught below, leaves the order as it is.
                            if (response.messageCode == 10770) {
                                Logger.info("BillingManager", "Upload log success");
                                if (!purchase.isAcknowledged()) {
                                    // Unlocking must be saved before consuming, because the
                                    // consume listener calls removeOrder, which deletes only
                                    // unlocked entries.
                                    saveOrder(purchase.getProducts().get(0), order.setLock(false));
                                    consumePurchasedItem(purchase);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("BillingManager", e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        Logger.error("BillingManager", message);
                    }
                });
    }

    private void processPurchase(final Purchase purchase, String orderId) {
        // Any state other than PURCHASED, such as pending, restarts the purchase flow for the
        // first product instead of notifying.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The formatted time is used only for the log line.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Logger.info("BillingManager", "chaseTime: " + sdf.format(new Date(purchase.getPurchaseTime())));
            Logger.info("BillingManager", "Start deal pay success");
            notifyOrder(purchase, orderId);
        } else {
            startPurchase(purchase.getProducts().get(0));
        }
    }

    /**
     * Public entry point for a purchase taken from onPurchasesUpdated; the orderId given here is
     * sent to the server and to analytics.
     */
    public void handlePurchase(final Purchase purchase, final String orderId) {
        Logger.debug("BillingManager", "HandlePurchase : Got a purchase: " + purchase);
        if (!purchases.contains(purchase)) {
            purchases.add(purchase);
        }
        processPurchase(purchase, orderId);
    }

    /**
     * Not synchronized; the lazy check relies on calls coming from one thread.
     */
    public static BillingManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new BillingManager(activity);
        }
        return sInstance;
    }

    /**
     * Queries in-app products only. The result goes through handleQueryResult into
     * onPurchasesUpdated, so owned purchases reach the callback the same way new ones do.
     */
    public void queryPurchases() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Logger.info("BillingManager", "Querying purchasesResult code: "
                                + billingResult.getResponseCode()
                                + " res: " + list.size());
                        handleQueryResult(billingResult, list);
                    }
                });
            }
        });
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static BillingManager getCachedInstance() {
        return sInstance;
    }

    /**
     * Returns the shared instance rather than this object, which is what allows
     * getInstance(...).setCallback(...).startPurchase(...) to be chained.
     */
    public BillingManager setCallback(BillingCallback callback) {
        this.callback = callback;
        return sInstance;
    }

    // Drops the cached order unless it is still locked.
    public void removeOrder(String productId) {
        // A missing entry makes this a no-op.
        if (getOrder(productId) != null && !getOrder(productId).getLock()) {
            PrefsStore.getInstance(activity).remove("Order" + productId);
        }
    }

    /**
     * Returns null when nothing is stored under "Order" plus the product id.
     */
    public OrderCache getOrder(String productId) {
        return (OrderCache) PrefsStore.getInstance(activity)
                .get("Order" + productId);
    }

    /**
     * Only the first product id of the purchase is used, both as the cache key and in the consume
     * callback.
     */
    private void consumePurchasedItem(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        String productId = purchase.getProducts().get(0);
        consumeAsync(consumeParams, productId);
    }

    /**
     * Checks run in this order: with no cached order, only a log is uploaded; an order already
     * notified is consumed without calling verifyGooglePurchase again; an order cached for another uuid is left
     * unconsumed; only then is the server notified.
     */
    private void notifyOrder(final Purchase purchase, final String orderId) {
        final OrderCache order = getOrder(purchase.getProducts().get(0));
        if (order == null) {
            uploadPurchaseLog(purchase, "Cache missing");
            return;
        }
        Logger.info("ReadOrder", order.toString());
        if (order.isNotified()) {
            Logger.info("BillingManager", "Order info has notified...");
            consumePurchasedItem(purchase);
            return;
        }
        // On a uuid mismatch the method returns without calling the callback, so the caller hears
        // nothing about this purchase.
        if (!order.getUuid().equals(SdkConfig.uuid)) {
            Logger.error("BillingManager", "Different user");
            return;
        }
        AccountRequests.verifyGooglePurchase(purchase.getOriginalJson(),
                purchase.getSignature(),
                orderId,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String m) {
                        // Only the exact string "ok" counts as verified; anything else takes the
                        // failure branch.
                        if (m.equals("ok")) {
                            // Clearing the lock lets removeOrder delete the entry once the consume
                            // that follows succeeds.
                            order.setNotified(true).setLock(false);
                            consumePurchasedItem(purchase);
                            // The price is stored as a string: "0.99" logs a purchase of 0.99,
                            // while "0" parses to 0 and skips analytics.
                            double price = Double.parseDouble(order.getPrice());
                            if (price != 0) Analytics.getInstance().logPurchase(orderId, price);
                            Logger.info("BillingManager", "DealPaySuccess::" + m);
                            if (callback != null) callback.onVerifySuccess(JSON.toJSONString(order));
                        } else {
                            // uploadPurchaseLog may still consume the purchase if the server's
                            // reply to the log carries the success code.
                            uploadPurchaseLog(purchase, "Deal pay result fail");
                            if (callback != null) {
                                callback.onError(9, "Notify order failure");
                            }
                        }
                        // The order is saved in both branches. notified is true only on success,
                        // so a later pass for this product skips verifyGooglePurchase and goes straight to
                        // consuming.
                        saveOrder(purchase.getProducts().get(0), order);
                        Logger.info("WriteOrderNotified", order.toString());
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        // In this branch the order is not saved and the callback gets no onError;
                        // only the failure log is uploaded.
                        super.onFailed(code, message);
                        Logger.info("BillingManager", "DealPayFailed code: " + code + " message: " + message);
                        uploadPurchaseLog(purchase, "Deal pay failed");
                    }

                    @Override
                    public void onSuccess(Object obj) {

                    }
                });
    }

    /**
     * The tracked list is cleared before the result is dispatched through the same handler as live
     * updates, so handlePurchase rebuilds it from the query.
     */
    private void handleQueryResult(BillingResult billingResult, List<Purchase> purchasesList) {
        purchases.clear();
        onPurchasesUpdated(billingResult, purchasesList);
    }

    // Runs the task at once when connected, otherwise after the billing setup succeeds.
    private void runWhenReady(Runnable runnable) {
        // When not connected, every call starts its own connection attempt. The task runs only if
        // that setup returns OK; otherwise it is dropped without any callback.
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    // Looks the product up as an in-app item first, then as a subscription.
    public void startPurchase(final String productId) {
        // If the in-app query fails or returns an empty list, the product is tried as a
        // subscription. onError is raised only when both lookups fail, and it carries the
        // subscription query's response code.
        final List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        queryProductDetails(BillingClient.ProductType.INAPP, skuList, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productList.isEmpty()) {
                    launchPurchaseFlow(productList);
                } else {
                    queryProductDetails(BillingClient.ProductType.SUBS, skuList, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productList.isEmpty()) {
                                launchPurchaseFlow(productList);
                            } else {
                                if (callback != null) {
                                    callback.onError(billingResult.getResponseCode(), "Unavailable item or device dose not support google billing.");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The flow's result arrives later in onPurchasesUpdated, because this object is the client's
     * purchases listener.
     */
    public void launchPurchaseFlow(final List<ProductDetails> productDetails) {
        runWhenReady(new Runnable() {
            public void run() {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                for (ProductDetails product : productDetails) {
                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .build());
                }
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    /**
     * The caller's listener is invoked from the billing client's callback, after the connection
     * has been made if needed.
     */
    public void queryProductDetails(final String productType, final List<String> ids, final ProductDetailsResponseListener listener) {
        runWhenReady(new Runnable() {
            public void run() {
                List<QueryProductDetailsParams.Product> useItems = new ArrayList<>();
                for (String productId : ids) {
                    useItems.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(productType)
                                    .build());
                }
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(useItems)
                        .build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        listener.onProductDetailsResponse(billingResult, list);
                    }
                });
            }
        });
    }

    /**
     * A token already consumed successfully is skipped. Because tokens are recorded only on an OK
     * response, a consume that failed can be tried again. A non-OK result is not reported to the
     * callback.
     */
    public void consumeAsync(final ConsumeParams params, final String productId) {
        if (consumedTokens == null) {
            consumedTokens = new HashSet<>();
        } else if (consumedTokens.contains(params.getPurchaseToken())) {
            Logger.info("BillingManager", "ConsumeAsync : Token was already scheduled to be consumed - skipping...");
            return;
        }
        final ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumedTokens.add(params.getPurchaseToken());
                    // Removal happens only after a successful consume, and only if the entry was
                    // unlocked beforehand.
                    removeOrder(productId);
                    Logger.info("RemoveOrder", productId);
                    if (callback != null) {
                        callback.onConsumeFinished(purchaseToken, billingResult.getResponseCode(), productId);
                    }
                    Logger.info("BillingManager", "ConsumePurchasedItems::" + productId);
                }
            }
        };
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(params, listener);
            }
        });
    }

    /**
     * A disconnect only clears the flag and does not reconnect; the next runWhenReady call starts
     * a new connection.
     */
    public void startConnection(final Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Logger.debug("BillingManager", "Setup finished. Response code: " + result.getResponseCode());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    // The callback is told about the setup before the queued task runs.
                    if (callback != null) callback.onBillingClientSetupFinished();
                    if (runnable != null) runnable.run();
                }
                lastResponseCode = result.getResponseCode();
            }
        });
    }

    /**
     * Overwrites any entry already stored for the same product id.
     */
    public void saveOrder(String productId, OrderCache order) {
        PrefsStore.getInstance(activity)
                .put("Order" + productId, order);
    }

    /**
     * Receives billing events; each method is called only when a callback has been set.
     */
    public interface BillingCallback {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, int result, String productId);

        void onVerifySuccess(String message);

        void onError(int code, String message);
    }
}
