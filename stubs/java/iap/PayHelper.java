// Stand-in for Samsung IAP's helper: runs payments, lists owned items and consumes them.
// The store sells nothing until a test calls setTestProduct; every answer is posted to the main looper.
package iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import listener.BillingListener;
import listener.PayListener;
import listener.PaymentListener;
import vo.BillingResult;
import vo.ConsumedProduct;
import vo.OwnedProduct;
import vo.PaymentResult;

public class PayHelper {
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_CANCELED = 1;
    private static final int CODE_ITEM_UNAVAILABLE = 2;
    private static final int CODE_ALREADY_OWNED = 3;
    private static final int CODE_NOT_OWNED = 4;

    /** The store's catalogue: item id to whether its payment goes through. */
    private static final Map<String, Boolean> testProducts = new HashMap<>();
    /** Items bought and not yet consumed. */
    private static final List<OwnedProduct> ownedProducts = new ArrayList<>();

    /** Test hook: the store sells this item; its payment is paid or cancelled. */
    public static void setTestProduct(String itemId, boolean purchaseSucceeds) {
        testProducts.put(itemId, purchaseSucceeds);
    }

    /** Test hook: back to an empty store with nothing owned. */
    public static void clearTest() {
        testProducts.clear();
        ownedProducts.clear();
    }

    private static PayHelper instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PayHelper() {
    }

    public static PayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PayHelper();
        }
        return instance;
    }

    public void purchase(final String itemId, final String passThroughParam, boolean showErrorDialog,
                         final PayListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Boolean succeeds = testProducts.get(itemId);
                if (succeeds == null) {
                    listener.onPayment(new BillingResult(CODE_ITEM_UNAVAILABLE, "Item is not available"), null);
                    return;
                }
                for (OwnedProduct owned : ownedProducts) {
                    if (owned.getSku().equals(itemId)) {
                        listener.onPayment(new BillingResult(CODE_ALREADY_OWNED, "Item is already owned"), null);
                        return;
                    }
                }
                if (!succeeds) {
                    listener.onPayment(new BillingResult(CODE_CANCELED, "Payment canceled"), null);
                    return;
                }
                String purchaseId = UUID.randomUUID().toString();
                String orderId = "S" + System.currentTimeMillis();
                String transactionId = UUID.randomUUID().toString();
                String receipt;
                try {
                    receipt = new JSONObject()
                            .put("purchaseId", purchaseId)
                            .put("itemId", itemId)
                            .put("orderId", orderId)
                            .put("passThroughParam", passThroughParam)
                            .put("purchaseDate", System.currentTimeMillis())
                            .toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                ownedProducts.add(new OwnedProduct(itemId, true, purchaseId, orderId, receipt));
                listener.onPayment(new BillingResult(CODE_SUCCESS, "Success"),
                        new PaymentResult(true, purchaseId, itemId, orderId, transactionId, receipt));
            }
        });
    }

    public void consume(final String purchaseId, final PaymentListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ConsumedProduct> consumed = new ArrayList<>();
                for (OwnedProduct owned : ownedProducts) {
                    if (owned.getPurchaseId().equals(purchaseId)) {
                        ownedProducts.remove(owned);
                        consumed.add(new ConsumedProduct(owned.getSku()));
                        break;
                    }
                }
                if (consumed.isEmpty()) {
                    listener.onConsumed(new BillingResult(CODE_NOT_OWNED, "Item is not owned"), consumed);
                } else {
                    listener.onConsumed(new BillingResult(CODE_SUCCESS, "Success"), consumed);
                }
            }
        });
    }

    /** Every item sold here is a consumable, so every owned item is listed whatever the type asked. */
    public void queryOwned(final String productType, final BillingListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOwnedProducts(new BillingResult(CODE_SUCCESS, "Success"),
                        new ArrayList<>(ownedProducts));
            }
        });
    }
}
