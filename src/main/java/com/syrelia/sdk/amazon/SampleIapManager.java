package com.syrelia.sdk.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.IMSListener;

import amazon.billing.ProductIds;

import response.ResponseCallback;

import sdk.api.AccountRequests;

import util.Logger;

/**
 * Joins Amazon purchases to the SDK's server orders. A paid receipt goes to the server with the
 * order id that MSSdk.AmazonPay keeps in ProductIds.currentOrderId; it is fulfilled only once the
 * server accepts it, so a refused receipt stays unfulfilled with the store.
 */
public class SampleIapManager {
    private static final String TAG = "SampleIapManager";

    private boolean active;

    /**
     * The store answers through the listener registered with the application context, so nothing of
     * the activity is kept.
     */
    public SampleIapManager(Activity activity) {
    }

    /**
     * Until this is called, receipts are left unfulfilled with the store.
     */
    public void activate() {
        active = true;
    }

    public void handleReceipt(String userId, final Receipt receipt) {
        if (!active) {
            Logger.w(TAG, "Not active, receipt left: " + receipt.getReceiptId());
            return;
        }
        final String orderId = ProductIds.currentOrderId;
        AccountRequests.submitReceipt(userId, receipt.getReceiptId(), orderId, new ResponseCallback() {
            @Override
            public void onSuccess(Object obj) {

            }

            @Override
            public void onSuccess(String m) {
                // Only the exact body "ok" counts as accepted.
                if (m.equals("ok")) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    Logger.i(TAG, "AmazonNotifySuccess:" + orderId);
                    MSSdk.mfContext.listener.onSuccess(IMSListener.PAY, orderId);
                } else {
                    MSSdk.mfContext.listener.onFailed(IMSListener.PAY, -1, "AmazonNotifyFailed");
                }
            }

            @Override
            public void onFailed(int code, String message) {
                MSSdk.mfContext.listener.onFailed(IMSListener.PAY, code, "AmazonNotifyFailed::" + message);
            }
        });
    }
}
