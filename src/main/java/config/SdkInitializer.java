/*
 * Fetches the game's startup configuration by posting app and version details to "/rest/v2/init"
 * on each host in hostUrls. A successful reply is stored in SdkConfig.prefsStore, copied into
 * HostConfig and SdkConstants, and reported to MSSdk's listener. A network failure re-runs the
 * whole pass, counting with retryCount, which persists across passes until initialize(true) clears
 * it. These requests go through a queue made for each pass, not RequestManager's, so the isIdle
 * checks around the progress dialog do not count them.
 */
package config;

import b0.c_2;
import b0.g_2;
import b0.h_2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.IMSListener;

import http.HttpMethod;
import http.RequestFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.GameConfig;
import model.Notice;
import model.SdkConstants;

import network.HttpRequest;

import net.RequestManager;

import response.ApiResponse;

import sdk.api.SdkConfig;

import util.AppInfo;
import util.Logger;

import v.m_2;

public class SdkInitializer {

    /**
     * Static so it survives the recursive initialize(false) calls made from the failure callback.
     */
    private static int retryCount;

    /**
     * Filled once when the class loads, with the API host current at that moment, so the region
     * must be set before SdkInitializer is first touched.
     */
    private static List<String> hostUrls = new ArrayList<String>() {{
        add(HostConfig.getApiHost());
    }};

    public static void initialize(boolean reset) {
        if (reset)
            retryCount = 0;
        g_2 queue = m_2.a(hostUrls.size());
        for (int i = 0; i < hostUrls.size(); i++) {
            String url = hostUrls.get(i);
            Logger.debug("INIT", "-" + url);
            Map<String, Object> map = new HashMap<>();
            map.put("app_id", SdkConfig.appId);
            map.put("device_type", "0");
            map.put("version", AppInfo.getVersion(MSSdk.mContext));
            map.put("sdk_version", SdkConfig.sdkVersion);

            // Unlike the PaymentApi requests, these params carry no signature.
            HttpRequest<String> request = RequestFactory.create(url + "/rest/v2/init", HttpMethod.POST);
            request.setParams(map);

            queue.a(i, request, new c_2<String>() {

                @Override
                public void a(int index, h_2<String> response) {
                    try {
                        // Done before parsing, so the API host switches even when the reply is not
                        // a success or fails to parse.
                        HostConfig.setApiHost(hostUrls.get(index));
                        String json = response.a();
                        Logger.debug("INTI", json);
                        ApiResponse<GameConfig> apiResponse = JSON.parseObject(json, new TypeReference<ApiResponse<GameConfig>>() {
                        });
                        if (apiResponse.status != null && apiResponse.status.equals("success")) {
                            GameConfig gameConfig = apiResponse.data;
                            SdkConfig.prefsStore.put("init", gameConfig);

                            HostConfig.facebookPage = gameConfig.facebook_page;
                            HostConfig.customerService = gameConfig.customer;
                            HostConfig.userCenter = gameConfig.user_center;
                            Notice notice = gameConfig.notice;
                            // A reply without a notice throws here, and the catch then reports
                            // code 202 instead of success.
                            SdkConstants.noticeContent = notice.content;
                            SdkConstants.noticeUrl = notice.href;
                            SdkConstants.noticeForce = notice.force;
                            SdkConstants.csCtrl = gameConfig.cs_ctrl;
                            SdkConstants.assessCtrl = gameConfig.assess_ctrl;
                            Logger.debug("U:", hostUrls.get(index));
                            MSSdk.mfContext.listener.onSuccess(IMSListener.INIT, "success");
                        } else {
                            // The "" + form turns a null message into the text "null" instead of
                            // throwing.
                            MSSdk.mfContext.listener.onFailed(IMSListener.INIT, 203, "" + apiResponse.message);
                        }
                        queue.a();
                    } catch (Exception e) {
                        Logger.debug("INTI", e.getMessage());
                        MSSdk.mfContext.listener.onFailed(IMSListener.INIT, 202, "fail config!");
                    }
                }

                @Override
                public void b(int index, h_2<String> response) {
                    if (MSSdk.mProgressDialog != null && RequestManager.getInstance().isIdle()) {
                        MSSdk.mProgressDialog.dismiss();
                    }
                    // Retry the whole initialization up to five times before giving up.
                    retryCount += 1;
                    // With one host and a first call of initialize(true), failures 1 to 5 each
                    // start a new pass. Six passes run in all, and the sixth failure reports code
                    // 201.
                    if (retryCount <= 5)
                        SdkInitializer.initialize(false);
                    else
                        MSSdk.mfContext.listener.onFailed(IMSListener.INIT, 201, "network exception!");
                }

                @Override
                public void b(int index) {
                    if (MSSdk.mProgressDialog != null && !MSSdk.mProgressDialog.isShowing()) {
                        MSSdk.mProgressDialog.show();
                    }
                }

                @Override
                public void a(int index) {
                    if (MSSdk.mProgressDialog != null && RequestManager.getInstance().isIdle()) {
                        MSSdk.mProgressDialog.dismiss();
                    }
                }

            });

        }
    }

}
