// Stand-in for Google Play Billing's BillingClient: the connection to the store that lists products, runs
// purchase flows, lists owned purchases and consumes them.
// The store sells nothing until a test calls setTestProduct; every answer is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static class TestProduct {
        final String formattedPrice;
        final boolean purchaseSucceeds;

        TestProduct(String formattedPrice, boolean purchaseSucceeds) {
            this.formattedPrice = formattedPrice;
            this.purchaseSucceeds = purchaseSucceeds;
        }
    }

    /** The store's catalogue, by product id. */
    private static final Map<String, TestProduct> testProducts = new HashMap<>();
    /** Purchases the store holds as owned until they are consumed. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    /**
     * Static, like the catalogue and owned list, so every client in the process shares one store
     * state; tests should call clearTest between cases.
     */
    private static int queryErrorCode = BillingResponseCode.OK;
    private static String queryErrorMessage = "";

    /** Test hook: the store sells this in-app product at this price; its purchase flow is paid or cancelled. */
    public static void setTestProduct(String productId, String formattedPrice, boolean purchaseSucceeds) {
        testProducts.put(productId, new TestProduct(formattedPrice, purchaseSucceeds));
    }

    /** Test hook: product and purchase queries answer with this code and message (OK clears it). */
    public static void setTestQueryError(int responseCode, String debugMessage) {
        queryErrorCode = responseCode;
        queryErrorMessage = debugMessage;
    }

    /** Test hook: back to an empty store with nothing owned and no error. */
    public static void clearTest() {
        testProducts.clear();
        ownedPurchases.clear();
        queryErrorCode = BillingResponseCode.OK;
        queryErrorMessage = "";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, and the other calls work
     * without a prior connection, whereas Play Billing answers SERVICE_DISCONNECTED.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> found = new ArrayList<>();
                if (queryErrorCode != BillingResponseCode.OK) {
                    responseListener.onProductDetailsResponse(new BillingResult(queryErrorCode, queryErrorMessage), found);
                    return;
                }
                for (QueryProductDetailsParams.Product product : params.products) {
                    TestProduct entry = testProducts.get(product.productId);
                    // Only in-app products are found; a subs query always comes back empty and OK,
                    // unlike Play Billing, which also lists subscriptions.
                    if (entry != null && ProductType.INAPP.equals(product.productType)) {
                        found.add(new ProductDetails(product.productId, entry.formattedPrice));
                    }
                }
                responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /**
     * Play Billing's version returns a BillingResult at once; this one returns nothing, ignores
     * the activity and reports every outcome only through the listener.
     */
    public void launchBillingFlow(Activity activity, final BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
                    String productId = p.productDetails.getProductId();
                    TestProduct entry = testProducts.get(productId);
                    if (entry == null) {
                        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE,
                                "Item is not available for purchase"), null);
                        return;
                    }
                    if (ownedPurchase(productId) != null) {
                        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED,
                                "Item is already owned"), null);
                        return;
                    }
                    if (!entry.purchaseSucceeds) {
                        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                                "User canceled the purchase flow"), null);
                        return;
                    }
                }
                List<Purchase> bought = new ArrayList<>();
                for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
                    Purchase purchase = newPurchase(p.productDetails.getProductId());
                    ownedPurchases.add(purchase);
                    bought.add(purchase);
                }
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought);
            }
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (queryErrorCode != BillingResponseCode.OK) {
                    responseListener.onQueryPurchasesResponse(new BillingResult(queryErrorCode, queryErrorMessage),
                            new ArrayList<Purchase>());
                    return;
                }
                List<Purchase> found = new ArrayList<>();
                if (ProductType.INAPP.equals(params.productType)) {
                    found.addAll(ownedPurchases);
                }
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : ownedPurchases) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        ownedPurchases.remove(purchase);
                        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""),
                                params.getPurchaseToken());
                        return;
                    }
                }
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED,
                        "Item is not owned by the user"), params.getPurchaseToken());
            }
        });
    }

    private static Purchase ownedPurchase(String productId) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProducts().contains(productId)) return purchase;
        }
        return null;
    }

    private Purchase newPurchase(String productId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + (1000 + new Random().nextInt(9000)) + "-" + System.nanoTime());
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("quantity", 1);
            // Stays false, as this stub has no acknowledgePurchase.
            json.put("acknowledged", false);
            String originalJson = json.toString();
            // The signature is the Base64 of the SHA-256 digest of the purchase JSON.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            // Not an RSA signature, so checking it against the app's Play public key fails, unlike
            // a real purchase.
            return new Purchase(originalJson, Base64.getEncoder().encodeToString(digest));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No effect, since this stub never creates pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
