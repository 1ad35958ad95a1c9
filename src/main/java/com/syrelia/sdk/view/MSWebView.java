package com.syrelia.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrelia.sdk.MSSdk;

/**
 * The SDK's web view: JavaScript on (pages call the SDK's JavaScript bridges), links open in the
 * view itself, the progress dialog shows while a page loads, and on an Activity the page's file
 * inputs use FileChooser.
 */
public class MSWebView extends WebView {

    public MSWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (MSSdk.mProgressDialog != null && !MSSdk.mProgressDialog.isShowing()) {
                    MSSdk.mProgressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (MSSdk.mProgressDialog != null && MSSdk.mProgressDialog.isShowing()) {
                    MSSdk.mProgressDialog.dismiss();
                }
            }
        });
        if (context instanceof Activity) {
            setWebChromeClient(new FileChooser((Activity) context));
        }
    }
}
