// Stand-in for Amazon IAP's PurchasingService: the Amazon Appstore's purchase service (user data, product
// data, purchases, purchase updates, fulfilment). Answers go to the registered PurchasingListener.
// The store sells nothing until a test calls setTestProduct; every answer is posted to the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    /** This stand-in is a test store, never the live one. */
    public static final boolean IS_SANDBOX_MODE = true;

    /** The store's catalogue: SKU to whether its purchase goes through. */
    private static final Map<String, Boolean> testProducts = new HashMap<>();
    /** Receipts of purchases the app has not yet reported fulfilled. */
    private static final List<Receipt> unfulfilledReceipts = new ArrayList<>();
    /** The device's Amazon account, one per process. */
    private static final UserData userData = new UserData("amzn1.account." + UUID.randomUUID());

    private static PurchasingListener listener;

    /** Test hook: the store sells this SKU; its purchase is paid or fails. */
    public static void setTestProduct(String sku, boolean purchaseSucceeds) {
        testProducts.put(sku, purchaseSucceeds);
    }

    /** Test hook: back to an empty store with no unfulfilled receipts. */
    public static void clearTest() {
        testProducts.clear();
        unfulfilledReceipts.clear();
    }

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(userData));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new ArrayList<>(unfulfilledReceipts)));
            }
        });
    }

    public static void getProductData(final Set<String> skus) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<String> available = new HashSet<>();
                Set<String> unavailable = new HashSet<>();
                for (String sku : skus) {
                    if (testProducts.containsKey(sku)) {
                        available.add(sku);
                    } else {
                        unavailable.add(sku);
                    }
                }
                listener.onProductDataResponse(new ProductDataResponse(available, unavailable));
            }
        });
    }

    /** Returns the request id; the outcome reaches onPurchaseResponse later. */
    public static String purchase(final String sku) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Boolean succeeds = testProducts.get(sku);
                if (succeeds == null) {
                    listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, userData, null));
                } else if (!succeeds) {
                    listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, userData, null));
                } else {
                    Receipt receipt = new Receipt(UUID.randomUUID().toString());
                    unfulfilledReceipts.add(receipt);
                    listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, userData, receipt));
                }
            }
        });
        return UUID.randomUUID().toString();
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt receipt : unfulfilledReceipts) {
            if (receipt.getReceiptId().equals(receiptId)) {
                unfulfilledReceipts.remove(receipt);
                return;
            }
        }
    }
}
