/*
 * Web-based Google sign-in screen that LoginView shows when google_auth is not 1. init inflates
 * mf_view_web, inserts an MSWebView beneath the layout's other views, exposes JsBridge to page
 * scripts as "Morefun", and loads the passport URL from HostConfig. The page calls GG_Login with
 * the account id, which is checked through AccountRequests. On success the token is stored and
 * MSSdk AutoLogin runs. The back button finishes the activity and reports a failed login to the
 * SDK listener.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.IMSListener;

import analytics.Analytics;
import config.HostConfig;
import model.LoginResult2;
import response.ResponseCallback;
import sdk.api.AccountRequests;
import util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewLayout extends FrameLayout {
    private FrameLayout container;
    private MSWebView webView;
    private MSActivity activity;
    private Context context;
    private Resources resources;
    private String packageName;


    public WebViewLayout(Context context, MSActivity activity) {
        super(context);
        this.activity = activity;
        this.context = context;
        init();
    }

    public void init() {

        resources = getContext().getResources();
        packageName = getContext().getPackageName();
        int layoutId = resources.getIdentifier("mf_view_web", "layout", packageName);
        // inflate with this as root returns this layout itself, so container is this FrameLayout
        // and the WebView is added directly to it.
        container = (FrameLayout) LayoutInflater.from(getContext()).inflate(layoutId, this);




        webView = new MSWebView(getContext());

        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Index 0 makes the WebView the first child in drawing order, so the inflated back button
        // is drawn over it.
        container.addView(webView, 0);

        container.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();

                try {
                    JSONObject map = new JSONObject();
                    map.put("status", "fail");
                    String json = map.toString();
                    // The failure is reported as a LOGIN event with code 106 and a JSON body whose
                    // status is "fail".
                    MSSdk.mfContext.listener.onFailed(IMSListener.LOGIN,106,json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:46.0) Gecko/20100101 Firefox/46.0");
        // Page scripts can call only methods annotated with @JavascriptInterface, here GG_Login,
        // through the name Morefun.
        webView.addJavascriptInterface(new JsBridge(), "Morefun");

        webView.loadUrl(HostConfig.getGooglePassportUrl());
    }

    private class JsBridge {

        /**
         * Called by the page script on a WebView background thread, not the UI thread; only gg_id
         * is sent, while id_token and dis_name go unused.
         */
        @JavascriptInterface
        public void GG_Login(String gg_id, String id_token, String dis_name) {
            AccountRequests.checkAccountExists(gg_id, new ResponseCallback<LoginResult2>() {
                @Override
                public void onFailed(int code, String message) {
                    activity.finish();
                    MSSdk.getInstance().LoginFail(code, message);
                }

                @Override
                public void onSuccess(LoginResult2 loginResult) {
                    // The activity is finished on both outcomes before MSSdk is notified.
                    activity.finish();
                    PrefsStore.getInstance(getContext()).putString("token", loginResult.token+"");
                    if (loginResult.isNew == 1) {
                        Analytics.getInstance().logCompleteRegistration(context);
                    }

                    MSSdk.getInstance().AutoLogin(getContext(), null);
                }
            });

        }
    }

}
