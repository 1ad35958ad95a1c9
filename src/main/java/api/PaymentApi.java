/*
 * Builds signed OneStore order requests and queues them on the shared RequestManager.
 * createOneStoreOrder posts order fields to the order-create endpoint and lets JsonResponseHandler
 * unwrap the reply envelope. verifyOneStoreOrder posts the store's purchase JSON and signature to
 * the OneStore notify endpoint and hands the raw reply to ProgressResponseHandler. Both take app
 * identity from SdkConfig.
 */
package api;

import network.HttpRequest;

import com.syrelia.sdk.utils.Crypto;

import config.HostConfig;
import sdk.api.SdkConfig;

import net.RequestManager;

import response.JsonResponseHandler;
import response.ProgressResponseHandler;
import response.ResponseCallback;

import http.HttpMethod;
import http.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class PaymentApi {

    public static void createOneStoreOrder(String productId, String token, String extInfo, ResponseCallback callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", SdkConfig.uuid);
        map.put("product_id", productId);
        map.put("device_type", "0");
        map.put("app_id", SdkConfig.appId);
        map.put("token", token);
        map.put("extInfo", extInfo);
        map.put("tag", "OneStore");
        map.put("dv_id", SdkConfig.loginUrl);
        // Crypto.sign runs over the map before "signature" is added, so the signature covers every
        // other field but not itself; any entry put after this line is not covered.
        map.put("signature", Crypto.sign(map));

        HttpRequest<String> request = RequestFactory.create(HostConfig.getOrderCreateUrl(), HttpMethod.POST);
        request.setParams(map);

        RequestManager.getInstance().enqueue(10, request, new JsonResponseHandler(callback));


    }

    public static   void verifyOneStoreOrder(String json,String sig,
                                                           String orderId, ResponseCallback callback) {

        Map<String, Object> map = new HashMap<>();
        map.put("originalJson",json);
        map.put("signatures",sig);
        map.put("order_id",orderId);
        map.put("s",SdkConfig.versionName);
        map.put("app_id",SdkConfig.appId);
        map.put("dv_id", SdkConfig.loginUrl);
        // Same sign-last order as createOneStoreOrder, over this request's own fields.
        map.put("signature", Crypto.sign(map));

        HttpRequest<String> request = RequestFactory.create(HostConfig.getOneStoreNotifyUrl(), HttpMethod.POST);
        request.setParams(map);

        RequestManager.getInstance().enqueue(91, request, new ProgressResponseHandler(callback));


    }
}
