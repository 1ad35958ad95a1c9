/*
 * Starts an Amazon in-app purchase. It first queues requests for user data and for purchase
 * updates, then stores ProductIds.productCode in the session, requests product data for that one
 * SKU and buys it, logging the request ID that comes back.
 */
package amazon.billing;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;

import java.util.HashSet;
import java.util.Set;

/**
 * 亚马逊支付
 */
public class AmazonBilling {

    public void startBilling(Context context, String tradeNo) {
        startAmazonPurchase();
    }

    /**
     * 发起亚马逊游戏内购买
     */
    public static void startAmazonPurchase() {
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
        AmazonUserSession.setUserId(ProductIds.productCode);
        Set<String> skuList = new HashSet<String>();
        skuList.add(AmazonUserSession.current.getUserId());
        PurchasingService.getProductData(skuList);
        String requestId = PurchasingService.purchase(AmazonUserSession.current.getUserId());
        Log.d("AmazonPay", "onBuyOrangeClick: requestId (" + requestId + ")");
    }

}
