/*
 * Wraps PayHelper for Samsung billing as one shared instance: it caches pending orders in
 * PrefsStore under "SamSungOrder" plus the sku and checks purchases with the server. startPayment
 * records a PayCallback and starts the purchase with this manager as listener. onPayment, and
 * onOwnedProducts after queryOwnedProducts, pass each purchase to verifyAndSaveOrder. That method
 * checks the cached order's uuid and calls PurchaseApi.verify. On success it consumes and
 * notifies; on failure it notifies and uploads a log. onConsumed deletes the cached order for each
 * consumed sku. All payments share the one callback field, so a later startPayment replaces the
 * earlier receiver.
 */
package com.syrelia.sdk.samsung;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import analytics.Analytics;

import iap.PayHelper;

import listener.BillingListener;
import listener.PayListener;
import listener.PaymentListener;

import vo.BillingResult;
import vo.ConsumedProduct;
import vo.OwnedProduct;
import vo.PaymentResult;

import java.util.ArrayList;

import model.OrderCache;

import response.ApiResponse;
import response.ResponseCallback;

import sdk.api.SdkConfig;

import purchase.PurchaseApi;

import util.Logger;
import util.PrefsStore;

public class SamSungPayManager implements BillingListener, PaymentListener,
        PayListener {
    public static final String TAG = "SamSungPayManager";

    /**
     * Both the instance and the context are static, so every caller of getInstance shares one
     * PayHelper, one callback and one preference store.
     */
    private static SamSungPayManager instance;
    private final PayHelper payHelper;
    private static Context appContext;
    /**
     * Null until startPayment is called; notifySuccess and notifyFailure skip the call while it is
     * null.
     */
    private PayCallback callback;


    public interface PayCallback {
        void onSuccess(String purchaseId);

        void onFailed(int error_type, String error_msg);
    }


    private SamSungPayManager(Context context) {
        // The context every PrefsStore call uses.
        appContext = context;
        // One PayHelper is fetched per manager and kept for all purchase, query and consume calls.
        payHelper = PayHelper.getInstance(context);
    }

    /**
     * Only code 0 is acted on; other codes are logged and dropped. Each owned product is verified,
     * with its order id passed as both order id and transaction id, which are used only if a
     * failure log is uploaded.
     */
    @Override
    public void onOwnedProducts(BillingResult billingResult,
                                ArrayList<OwnedProduct> ownedProducts) {
        Logger.i(TAG, billingResult.getMessage() + ownedProducts.size());
        if (billingResult.getCode() == 0) {
            for (OwnedProduct ownedProduct : ownedProducts) {
                verifyAndSaveOrder(ownedProduct.getPurchaseId(), ownedProduct.getOrderId(), ownedProduct.getOrderId(), ownedProduct.getReceipt(), ownedProduct.getProductId());
                Logger.i(TAG, ownedProduct.getOrderId());
            }
        }
    }


    /**
     * The key adds the sku to a fixed prefix, for example sku "gem_100" gives
     * "SamSungOrdergem_100", the same key saveOrder and getOrder use.
     */
    public void deleteOrder(String sku) {
        PrefsStore.getInstance(appContext).remove("SamSungOrder" + sku);
    }

    /**
     * A new manager is built only when none exists or the stored context is null; otherwise the
     * passed context is ignored and the first one stays in use.
     */
    public static SamSungPayManager getInstance(Context context) {
        if (instance == null || appContext == null) {
            instance = new SamSungPayManager(context);
        }
        return instance;
    }

    /**
     * Queries with type "all"; the results arrive in onOwnedProducts.
     */
    public void queryOwnedProducts() {
        Logger.i(TAG, "GetOwnedList");
        payHelper.queryOwned("all", this);
    }


    /**
     * Replaces any earlier callback before starting the purchase, and this manager receives the
     * result in onPayment.
     */
    public void startPayment(String productCode, String extraData, PayCallback callback) {
        this.callback = callback;
        payHelper.purchase(productCode, extraData, true, this);
    }

    /**
     * On a failed consume the cached orders stay in place. On success each consumed sku's order is
     * deleted.
     */
    @Override
    public void onConsumed(BillingResult billingResult,
                           ArrayList<ConsumedProduct> consumedProducts) {
        if (billingResult.getCode() != 0) {
            Logger.e(TAG, "SamSungConsumePurchasedFailed");
        } else {
            for (ConsumedProduct consumedProduct : consumedProducts) {
                Logger.i(TAG, "SamSungConsumeSuccess:" + consumedProduct.getSku());
                deleteOrder(consumedProduct.getSku());
            }
        }
    }

    /**
     * Returns whatever PrefsStore holds under the sku key, cast to OrderCache.
     */
    public OrderCache getOrder(String sku) {
        return (OrderCache) PrefsStore.getInstance(appContext).get("SamSungOrder" + sku);
    }

    /**
     * A null billingResult is ignored. Code 0 with a successful payment goes to verification. Code
     * 0 with a payment that is not a success, or with no payment result, sends no callback. Other
     * codes notify failure first and then log the message.
     */
    @Override
    public void onPayment(BillingResult billingResult,
                          PaymentResult paymentResult) {
        if (billingResult != null) {
            if (billingResult.getCode() == 0) {
                if (paymentResult != null) {
                    if (paymentResult.isSuccess()) {
                        verifyAndSaveOrder(paymentResult.getPurchaseId(), paymentResult.getOrderId(), paymentResult.getTransactionId(), paymentResult.getReceipt(), paymentResult.getProductId());
                    }
                } else {
                    String errorString = billingResult.getMessage();
                    if (errorString != null) {
                        Logger.e(TAG, "onPayment > ErrorString[" + errorString + "]");
                    }
                }
            } else {
                notifyFailure(billingResult.getCode(), billingResult.getMessage());
                String errorString = billingResult.getMessage();
                if (errorString != null) {
                    Logger.e(TAG, "onPayment > ErrorString[" + errorString + "]");
                }
            }
        }
    }

    /**
     * The cache is looked up with the SKU, the key it was saved under. A cached order for another uuid stops
     * here with no verification and no callback. A matching order puts its price in
     * SdkConfig.productPrice. With no cached order, productPrice keeps its earlier value.
     */
    private void verifyAndSaveOrder(final String purchaseId, final String orderId, final String transactionId, final String receipt, final String productId) {
        OrderCache order = getOrder(productId);
        if (order != null) {
            if (!order.getUuid().equals(SdkConfig.uuid)) {
                Logger.e(TAG, "Different user");
                return;
            } else {
                SdkConfig.productPrice = order.getPrice();
            }
        }
        PurchaseApi.verify(purchaseId, productId, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onSuccess(String message) {
                if (message.equals("ok")) {
                    // The price comes from SdkConfig.productPrice, set just above when a matching
                    // cached order exists.
                    double price = Double.parseDouble(SdkConfig.productPrice);
                    if (price != 0) {
                        Analytics.getInstance().logPurchase(productId, price);
                    }

                    // Consumption is requested before the callback hears of success; its outcome
                    // arrives separately in onConsumed.
                    payHelper.consume(purchaseId, SamSungPayManager.this);
                    notifySuccess(purchaseId);
                } else {
                    // On any reply other than "ok" the failure is reported and the purchase
                    // details are sent with uploadLog.
                    notifyFailure(-1, "SamSungVerifyPurchaseFailed");
                    uploadLog(purchaseId, orderId, transactionId, receipt);
                }
            }
        });
    }


    /**
     * Sends the purchase ids and receipt under the tag "SamSungNotifyFailure". The reply is parsed
     * as an ApiResponse of String, and only messageCode 10770 leads to consuming the purchase. Any
     * other code, a parse exception or onFailed only logs.
     */
    private void uploadLog(final String purchaseId, final String orderId, final String transactionId, final String receipt) {

        PurchaseApi.uploadLog(orderId, transactionId, purchaseId, receipt, "SamSungNotifyFailure", new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onSuccess(String message) {
                Logger.i(TAG, "Upload onSuccess : " + message);
                try {
                    ApiResponse<String> orderResponse = JSON.parseObject(message, new TypeReference<ApiResponse<String>>() {
                    });
                    if (orderResponse.messageCode == 10770) {
                        Logger.i(TAG, "Upload log success");
                        payHelper.consume(purchaseId, SamSungPayManager.this);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onFailed(int statusCode, String message) {
                Logger.e(TAG, message);
            }
        });
    }

    /**
     * Null-safe: with no callback registered the success is dropped.
     */
    private void notifySuccess(String purchaseId) {
        if (callback != null) {
            callback.onSuccess(purchaseId);
        }
    }

    /**
     * Null-safe: with no callback registered the failure is dropped.
     */
    private void notifyFailure(int errorType, String errorMsg) {
        if (callback != null) {
            callback.onFailed(errorType, errorMsg);
        }
    }

    /**
     * Stored under the same sku-based key that getOrder reads and deleteOrder removes.
     */
    public void saveOrder(String sku, OrderCache order) {
        PrefsStore.getInstance(appContext).put("SamSungOrder" + sku, order);
    }
}
