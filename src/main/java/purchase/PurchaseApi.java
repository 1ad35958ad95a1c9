package purchase;

import network.HttpRequest;

import com.syrelia.sdk.utils.Crypto;

import config.HostConfig;
import sdk.api.SdkConfig;

import net.RequestManager;

import response.ProgressResponseHandler;
import response.QuietResponseHandler;
import response.ResponseCallback;

import http.HttpMethod;
import http.RequestFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Samsung purchase calls to the SDK's server: verify hands a paid purchase to the server, and
 * uploadLog reports a purchase the server refused.
 */
public class PurchaseApi {

    public static void verify(String purchaseId, String productId, ResponseCallback callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("purchase_id", purchaseId);
        map.put("product_id", productId);
        map.put("uuid", SdkConfig.uuid);
        map.put("s", SdkConfig.versionName);
        map.put("app_id", SdkConfig.appId);
        map.put("signature", Crypto.sign(map));

        HttpRequest<String> request = RequestFactory.create(HostConfig.getSamsungNotifyUrl(), HttpMethod.POST);
        request.setParams(map);

        // The raw body reaches onSuccess(String); the caller takes "ok" as verified.
        RequestManager.getInstance().enqueue(92, request, new ProgressResponseHandler(callback));
    }

    public static void uploadLog(String orderId, String transactionId, String purchaseId, String receipt,
                                 String message, ResponseCallback callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("order_id", orderId);
        map.put("transaction_id", transactionId);
        map.put("purchase_id", purchaseId);
        map.put("receipt", receipt);
        map.put("error_detail", message);
        map.put("app_id", SdkConfig.appId);
        map.put("signature", Crypto.sign(map));

        HttpRequest<String> request = RequestFactory.create(HostConfig.getAndroidLogUrl(), HttpMethod.POST);
        request.setParams(map);

        // The raw body reaches onSuccess(String); the caller reads its messageCode.
        RequestManager.getInstance().enqueue(11, request, new QuietResponseHandler(callback));
    }
}
