package com.syrelia.sdk.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.IMSListener;

import util.Logger;

/**
 * The PurchasingListener that MFInit registers. A paid purchase goes to SampleIapManager; a purchase
 * that fails in the store is reported to the SDK listener as a PAY failure.
 */
public class SamplePurchasingListener implements PurchasingListener {
    private static final String TAG = "SamplePurchasingListener";

    private final SampleIapManager iapManager;

    public SamplePurchasingListener(SampleIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Logger.i(TAG, "onUserDataResponse: " + response.getUserData().getUserId());
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Logger.i(TAG, "onProductDataResponse: available " + response.getAvailableSkus()
                + " unavailable " + response.getUnavailableSkus());
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Logger.i(TAG, "onPurchaseResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            iapManager.handleReceipt(response.getUserData().getUserId(), response.getReceipt());
        } else {
            MSSdk.mfContext.listener.onFailed(IMSListener.PAY, -1, "AmazonPurchase" + response.getRequestStatus());
        }
    }

    /**
     * Receipts still unfulfilled are only logged: they belong to earlier orders, not the current one.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Logger.i(TAG, "onPurchaseUpdatesResponse: " + response.getReceipts().size() + " unfulfilled");
    }
}
