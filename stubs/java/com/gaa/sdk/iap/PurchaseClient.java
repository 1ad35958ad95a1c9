// Stand-in for ONE store IAP's PurchaseClient: the connection to the ONE store app that lists products, runs
// purchase flows, lists owned purchases, consumes them, and runs the store's own login and update flows.
// The store sells nothing until a test calls setTestProduct; every answer is posted to the main looper.
package com.gaa.sdk.iap;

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
import java.util.UUID;

public class PurchaseClient {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;
    static final int RESULT_NEED_LOGIN = 10;
    static final int RESULT_NEED_UPDATE = 11;

    /** The store's catalogue: product id to whether its purchase goes through. */
    private static final Map<String, Boolean> testProducts = new HashMap<>();
    /** Purchases the store holds as owned until they are consumed. */
    private static final List<PurchaseData> ownedPurchases = new ArrayList<>();
    private static boolean needLogin;
    private static boolean loginSucceeds;
    private static boolean needUpdate;

    /** Test hook: the store sells this in-app product; its purchase flow is paid or cancelled. */
    public static void setTestProduct(String productId, boolean purchaseSucceeds) {
        testProducts.put(productId, purchaseSucceeds);
    }

    /**
     * Test hook: the store has no signed-in account, so its calls answer 10 (need login); the login
     * flow signs the account in when loginSucceeds, and otherwise ends cancelled.
     */
    public static void setTestNeedLogin(boolean needLogin, boolean loginSucceeds) {
        PurchaseClient.needLogin = needLogin;
        PurchaseClient.loginSucceeds = loginSucceeds;
    }

    /** Test hook: the store app is out of date, so its calls answer 11 (need update) until the update flow runs. */
    public static void setTestNeedUpdate(boolean needUpdate) {
        PurchaseClient.needUpdate = needUpdate;
    }

    /** Test hook: back to an empty, signed-in, up-to-date store with nothing owned. */
    public static void clearTest() {
        testProducts.clear();
        ownedPurchases.clear();
        needLogin = false;
        loginSucceeds = false;
        needUpdate = false;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The answer to any call while the store needs an update or a login; null when it needs neither. */
    private static IapResult storeNotReady() {
        if (needUpdate) return new IapResult(RESULT_NEED_UPDATE, "The ONE store app needs to be updated");
        if (needLogin) return new IapResult(RESULT_NEED_LOGIN, "The ONE store account needs to log in");
        return null;
    }

    public void startConnection(final PurchaseClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onSetupFinished(new IapResult(RESULT_OK, ""));
            }
        });
    }

    /** Answers not yet delivered are dropped with the connection. */
    public void endConnection() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void queryProductDetailsAsync(final ProductDetailsParams params, final ProductDetailsListener detailsListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetail> found = new ArrayList<>();
                IapResult notReady = storeNotReady();
                if (notReady != null) {
                    detailsListener.onProductDetailsResponse(notReady, found);
                    return;
                }
                for (String productId : params.productIdList) {
                    if (testProducts.containsKey(productId) && "inapp".equals(params.productType)) {
                        found.add(new ProductDetail(productId));
                    }
                }
                detailsListener.onProductDetailsResponse(new IapResult(RESULT_OK, ""), found);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final PurchaseFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IapResult notReady = storeNotReady();
                if (notReady != null) {
                    listener.onPurchasesUpdated(notReady, null);
                    return;
                }
                Boolean succeeds = testProducts.get(params.productId);
                if (succeeds == null) {
                    listener.onPurchasesUpdated(new IapResult(RESULT_ITEM_UNAVAILABLE, "Item is not available"), null);
                    return;
                }
                for (PurchaseData owned : ownedPurchases) {
                    if (owned.getProductId().equals(params.productId)) {
                        listener.onPurchasesUpdated(new IapResult(RESULT_ITEM_ALREADY_OWNED, "Item is already owned"), null);
                        return;
                    }
                }
                if (!succeeds) {
                    listener.onPurchasesUpdated(new IapResult(RESULT_USER_CANCELED, "User canceled the purchase"), null);
                    return;
                }
                PurchaseData purchase = newPurchase(params);
                ownedPurchases.add(purchase);
                List<PurchaseData> bought = new ArrayList<>();
                bought.add(purchase);
                listener.onPurchasesUpdated(new IapResult(RESULT_OK, ""), bought);
            }
        });
    }

    public void queryPurchasesAsync(final String productType, final PurchasesListener purchasesListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IapResult notReady = storeNotReady();
                if (notReady != null) {
                    purchasesListener.onPurchasesResponse(notReady, null);
                    return;
                }
                List<PurchaseData> found = new ArrayList<>();
                if ("inapp".equals(productType)) {
                    found.addAll(ownedPurchases);
                }
                purchasesListener.onPurchasesResponse(new IapResult(RESULT_OK, ""), found);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeListener consumeListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IapResult notReady = storeNotReady();
                if (notReady != null) {
                    consumeListener.onConsumeResponse(notReady, params.purchaseData);
                    return;
                }
                for (PurchaseData owned : ownedPurchases) {
                    if (owned.getPurchaseId().equals(params.purchaseData.getPurchaseId())) {
                        ownedPurchases.remove(owned);
                        consumeListener.onConsumeResponse(new IapResult(RESULT_OK, ""), owned);
                        return;
                    }
                }
                consumeListener.onConsumeResponse(new IapResult(RESULT_ITEM_NOT_OWNED, "Item is not owned"),
                        params.purchaseData);
            }
        });
    }

    public void launchLoginFlowAsync(Activity activity, final IapResultListener resultListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!loginSucceeds) {
                    resultListener.onResponse(new IapResult(RESULT_USER_CANCELED, "User canceled the login"));
                    return;
                }
                needLogin = false;
                resultListener.onResponse(new IapResult(RESULT_OK, "Logged in"));
            }
        });
    }

    public void launchUpdateOrInstallFlow(Activity activity, final IapResultListener resultListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                needUpdate = false;
                resultListener.onResponse(new IapResult(RESULT_OK, "Updated"));
            }
        });
    }

    private static PurchaseData newPurchase(PurchaseFlowParams params) {
        try {
            JSONObject json = new JSONObject();
            json.put("purchaseId", UUID.randomUUID().toString());
            json.put("productId", params.productId);
            json.put("productType", params.productType);
            json.put("developerPayload", params.developerPayload);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("quantity", 1);
            String originalJson = json.toString();
            // The signature is the Base64 of the SHA-256 digest of the purchase JSON.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            return new PurchaseData(originalJson, Base64.getEncoder().encodeToString(digest));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }
}
