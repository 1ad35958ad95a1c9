/*
 * Builds and queues the SDK's HTTP calls for accounts, logins, payments, notices and statistics.
 * Most methods fill a parameter map from their arguments and static SdkConfig values, add a
 * signature computed by Crypto.sign over the map as it stands, create a request for a HostConfig
 * URL, and enqueue it on the shared RequestManager with an integer tag and a handler wrapping the
 * caller's callback. Results arrive only through those callbacks. The statistics pair shares a
 * token stored under "xtj_token": initSdkSession fetches and saves it, and reportServerEntry sends
 * it.
 */
package sdk.api;

import android.content.Context;
import android.net.Uri;

import network.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.utils.Crypto;

import config.HostConfig;

import net.RequestManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import response.JsonResponseHandler;
import response.ProgressResponseHandler;
import response.QuietResponseHandler;
import response.ResponseCallback;
import response.TypedResponse;

import util.DeviceUtil;
import util.Logger;
import util.PrefsStore;

import http.HttpMethod;
import http.RequestFactory;

/**
 * 账户相关的网络请求集合
 * 每个方法对应一个独立的HTTP请求
 */
public class AccountRequests {

    // 注册新账号
    public static void registerAccount(String acct, String pwd, String confirmPwd, String mail, String deviceId, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", SdkConfig.appId);
        params.put("account", acct);
        params.put("password", pwd);
        params.put("confirm_password", confirmPwd);
        params.put("email", mail);
        params.put("device_id", deviceId);
        params.put("uaid", SdkConfig.uaid);
        // The signature is computed after every other field is in place, so it covers all of them;
        // a field put into the map after the sign call is sent but is not covered.
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getSignupUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(3, request, new JsonResponseHandler(callback));
    }

    // 绑定邮箱账号
    public static void loginFacebook(String acct, String mail, String name, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", acct);
        params.put("device_type", "0");
        params.put("email", mail);
        params.put("name", name);
        params.put("app_id", SdkConfig.appId);
        params.put("uaid", SdkConfig.uaid);
        params.put("signature", Crypto.sign(params));
        // The account, email and name are posted with device_type fixed at "0", along with app_id,
        // uaid and the signature.
        HttpRequest<String> request = RequestFactory.create(HostConfig.getFacebookLoginUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(70, request, new JsonResponseHandler(callback));
    }

    // 重置密码
    public static void resetPassword(String mail, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", mail);
        // Only the email is sent and signed; no app_id or uaid goes with this request.
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getResetPasswordUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(3, request, new JsonResponseHandler(callback));
    }

    // 试玩模式登录请求
    public static void requestDeviceLogin(String deviceId, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", SdkConfig.appId);
        params.put("device_id", deviceId);
        params.put("uaid", SdkConfig.uaid);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getTryUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(7, request, new JsonResponseHandler(callback));
    }

    // Google支付结果通知
    public static void verifyGooglePurchase(String receipt, String sig, String orderId, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("originalJson", receipt);
        params.put("signatures", sig);
        params.put("order_id", orderId);
        // versionName is sent as "s" and stays null until it is assigned in SdkConfig.
        params.put("s", SdkConfig.versionName);
        params.put("app_id", SdkConfig.appId);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getGooglePlayNotifyUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(9, request, new QuietResponseHandler(callback));
    }

    // 更换邮箱账号
    public static void loginGoogle(String acct, String mail, String name, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", acct);
        params.put("device_type", "0");
        params.put("email", mail);
        params.put("name", name);
        params.put("app_id", SdkConfig.appId);
        params.put("uaid", SdkConfig.uaid);
        params.put("signature", Crypto.sign(params));
        // Same fields as loginFacebook, but posted to the Google login endpoint.
        HttpRequest<String> request = RequestFactory.create(HostConfig.getGoogleLoginUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(70, request, new JsonResponseHandler(callback));
    }

    // 账号登录
    public static void loginAccount(String acct, String pwd, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", SdkConfig.appId);
        params.put("account", acct);
        params.put("password", pwd);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getSigninUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(5, request, new JsonResponseHandler(callback));
    }

    // 获取协议和通知
    public static void getNotice(String type, ResponseCallback callback) {
        // type and appId are appended to the query as given, so they must already be URL-safe.
        String url = HostConfig.getAgreementUrl() + "?type=" + type + "&app_id=" + SdkConfig.appId;
        // No method argument is passed, so RequestFactory's default method applies.
        HttpRequest<String> request = RequestFactory.create(url);
        RequestManager.getInstance().enqueue(12, request, new ProgressResponseHandler(callback));
    }

    // token自动登录
    public static void autoLogin(Context context, String token, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        // The device ID is read through MSSdk.mContext; the context argument is used only for the
        // preferences lookup below.
        params.put("dv_id", DeviceUtil.getDeviceId(MSSdk.mContext));
        params.put("uaid", SdkConfig.uaid);
        // vpn_status is "1" when DeviceUtil reports an active VPN, otherwise "0".
        params.put("vpn_status", DeviceUtil.isVpnActive() ? "1" : "0");
        // fcm_token is added after this signature, so it is sent but is not part of the signed
        // map.
        params.put("signature", Crypto.sign(params));
        PrefsStore prefs = PrefsStore.getInstance(context);
        String fcmToken = prefs.getString("fcm_token");
        // A null or empty FCM token is left out of the request.
        if (fcmToken != null && !fcmToken.equals("")) {
            params.put("fcm_token", fcmToken);
        }
        Logger.log("AutoLogin", "fcm=====|" + fcmToken);
        HttpRequest<String> request = RequestFactory.create(HostConfig.getOrderIdUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(6, request, new JsonResponseHandler(callback));
    }

    // 获取动态后台配置
    public static void fetchConfig(ResponseCallback callback) {
        // A plain GET with no parameters and no signature.
        HttpRequest<String> request = RequestFactory.create(HostConfig.getServiceInitUrl(), HttpMethod.GET);
        RequestManager.getInstance().enqueue(8, request, new JsonResponseHandler(callback));
    }

    // 提交账号查询请求
    public static void checkAccountExists(String acct, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", acct);
        params.put("app_id", SdkConfig.appId);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getAccountCheckUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(70, request, new JsonResponseHandler(callback));
    }

    // GET请求，带app_id和当前用户名
    public static void queryMessages(TypedResponse callback) {
        // username is URL-encoded with Uri.encode, while appId is appended as given.
        String url = HostConfig.getMessagesUrl() + "?app_id=" + SdkConfig.appId + "&username=" + Uri.encode(SdkConfig.username);
        HttpRequest<String> request = RequestFactory.create(url, HttpMethod.GET);
        RequestManager.getInstance().enqueue(9, request, new QuietResponseHandler(callback));
    }

    // 提交亚马逊支付回执到服务器验证
    public static void submitReceipt(String userId, String receiptId, String orderId,
                                     ResponseCallback callback) {
        // No app_id is sent here; the user, receipt and order IDs plus versionName are signed.
        Map<String, Object> params = new HashMap<>();
        params.put("user", userId);
        params.put("receiptId", receiptId);
        params.put("orderId", orderId);
        params.put("s", SdkConfig.versionName);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getAmazonNotifyUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(9, request, new ProgressResponseHandler(callback));
    }

    // 创建订单
    public static void createOrder(String uuid, String productId, String token, String extInfo,
        ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("product_id", productId);
        // device_type comes from SdkConfig.deviceType here, where the login methods fix it at "0".
        params.put("device_type", SdkConfig.deviceType);
        params.put("app_id", SdkConfig.appId);
        params.put("token", token);
        params.put("extInfo", extInfo);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getOrderCreateUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(10, request, new JsonResponseHandler(callback));
    }

    // Google支付失败上报
    public static void reportPaymentFailure(String receipt, String sig, String orderId, long occurTime, String errorDetail,
        ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The same field names as verifyGooglePurchase.
        params.put("originalJson", receipt);
        params.put("signatures", sig);
        params.put("order_id", orderId);
        params.put("error_detail", errorDetail);
        // occurTime is in epoch milliseconds and is formatted in the device's default time zone;
        // for example, 0 with a UTC zone gives "1970-01-01 00:00:00".
        params.put("occured_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(occurTime)));
        params.put("app_id", SdkConfig.appId);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> request = RequestFactory.create(HostConfig.getAndroidLogUrl(), HttpMethod.POST);
        request.setParams(params);
        RequestManager.getInstance().enqueue(11, request, new QuietResponseHandler(callback));
    }

    // SDK数据统计初始化
    public static void initSdkSession() {
        PrefsStore prefsStore = PrefsStore.getInstance(MSSdk.mContext);
        String token = prefsStore.getString("xtj_token");
        // Any stored token, even an empty one, counts as initialised, so the request is sent only
        // until a token has been saved.
        if (token != null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", SdkConfig.appId);
        params.put("device_type", "0");
        params.put("device_id", DeviceUtil.getDeviceId(MSSdk.mContext));
        // Only pro_vg and pro_hk add a platform; any other host type sends no platform field.
        switch (HostConfig.hostType) {
            case pro_vg:
                params.put("platform", "8");
                break;
            case pro_hk:
                params.put("platform", "4");
                break;
        }
        // This request carries no signature.
        HttpRequest<String> request = RequestFactory.create(HostConfig.getStatsInitUrl(), HttpMethod.POST);
        request.setParams(params);
        // The callback overrides only onSuccess.
        RequestManager.getInstance().enqueue(112, request, new QuietResponseHandler(
            new ResponseCallback<String>() {
                @Override
                public void onSuccess(String resp) {
                    try {
                        Logger.log("XTJ_init", resp);
                        JSONObject json = JSON.parseObject(resp);
                        // The token is saved only when messageCode is 1200. A reply with no data
                        // object makes data null and throws inside the try; that error, like a
                        // parse failure, is caught and ignored.
                        int code = json.getIntValue("messageCode");
                        if (code == 1200) {
                            JSONObject data = json.getJSONObject("data");
                            String tk = data.getString("token");
                            PrefsStore ps = PrefsStore.getInstance(MSSdk.mContext);
                            ps.putString("xtj_token", tk);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        ));
    }

    // SDK数据统计事件
    public static void reportServerEntry(String username, String serverId,
        String serverName, String isNewServer) {
        Map<String, Object> data = new HashMap<>();
        // The event details are packed into one JSON string, which is sent as the single "data"
        // field.
        data.put("username", username);
        data.put("server_id", serverId);
        data.put("server_name", serverName);
        data.put("serv_new", isNewServer);
        data.put("uuid", SdkConfig.uuid);

        PrefsStore prefsStore = PrefsStore.getInstance(MSSdk.mContext);
        // The token is null if initSdkSession has not yet saved one, and it is then put into the
        // map as null.
        String token = prefsStore.getString("xtj_token");

        Map<String, Object> params = new HashMap<>();
        params.put("event", "entered");
        params.put("data", JSON.toJSONString(data));
        params.put("token", token);

        HttpRequest<String> request = RequestFactory.create(HostConfig.getEventUrl(), HttpMethod.POST);
        request.setParams(params);
        // This request is unsigned, and its response is only logged.
        RequestManager.getInstance().enqueue(113, request, new QuietResponseHandler(
            new ResponseCallback<String>() {
                @Override
                public void onSuccess(String resp) {
                    Logger.log("XTJ_EVENT", resp);
                }
            }));
    }
}
