/*
 * Builds either a sign-up form or a web page inside MSActivity, chosen by constructor; which one
 * was built is known only by whether webView is set, and onClick relies on that. Submit sends
 * account, password, confirmation, email and device id to AccountRequests.registerAccount. On
 * success it stores the token, finishes the activity, saves the credentials encrypted through
 * CredentialStore, logs the registration and starts AutoLogin. Back on the form shows LoginView
 * again; back on the web page finishes the activity. Layouts and ids are looked up by name in the
 * host package.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.syrelia.sdk.MSSdk;

import analytics.Analytics;
import app.resources.ResourceLookup;
import model.LoginResult2;
import response.ResponseCallback;
import sdk.api.AccountRequests;
import util.CredentialStore;
import util.DeviceUtil;
import util.PrefsStore;

/**
 * Two screens of MSActivity. (MSActivity) is the sign-up form (view 101's sign_up); the
 * six-argument form is the web pay page of views 103 and 104: the url in the SDK web view, with a
 * back button that closes the activity.
 */
public class RegisterView extends FrameLayout implements View.OnClickListener {
    /**
     * In the form constructor this is the activity itself; the web constructor may get another
     * context, which is then used for inflating and resources.
     */
    private Context context;
    private MSActivity activity;
    private Resources resources;
    private String packageName;

    private EditText accountInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText emailInput;
    /**
     * Ids read when the view is built and compared in onClick; submitId stays 0 in web mode, where
     * no submit button is wired.
     */
    private int submitId;
    private int backId;

    private String url;
    private MSWebView webView;

    public RegisterView(MSActivity activity) {
        super(activity);
        this.context = activity;
        this.activity = activity;
        initForm();
    }

    /**
     * productId, price and extInfo are not kept; only the url reaches the page.
     */
    public RegisterView(Context context, MSActivity activity, String url, String productId, String price, String extInfo) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.url = url;
        initWeb();
    }

    private void initForm() {
        resources = context.getResources();
        packageName = context.getPackageName();
        int layoutId = resources.getIdentifier("mf_register_layout", "layout", packageName);
        View rootView = LayoutInflater.from(context).inflate(layoutId, this);
        accountInput = (EditText) rootView.findViewById(resources.getIdentifier("reg_account", "id", packageName));
        passwordInput = (EditText) rootView.findViewById(resources.getIdentifier("reg_password", "id", packageName));
        confirmPasswordInput = (EditText) rootView.findViewById(resources.getIdentifier("reg_confirm_password", "id", packageName));
        emailInput = (EditText) rootView.findViewById(resources.getIdentifier("reg_email", "id", packageName));
        submitId = resources.getIdentifier("reg_submit", "id", packageName);
        backId = resources.getIdentifier("back", "id", packageName);
        rootView.findViewById(submitId).setOnClickListener(this);
        rootView.findViewById(backId).setOnClickListener(this);
    }

    private void initWeb() {
        resources = context.getResources();
        packageName = context.getPackageName();
        int layoutId = resources.getIdentifier("mf_view_web", "layout", packageName);
        FrameLayout container = (FrameLayout) LayoutInflater.from(context).inflate(layoutId, this);
        // Built on the activity rather than context, so MSWebView sees an Activity and installs
        // FileChooser for the page's file inputs.
        webView = new MSWebView(activity);
        // DOM storage is turned on for these pages, on top of the JavaScript that MSWebView
        // enables.
        webView.getSettings().setDomStorageEnabled(true);
        // Index 0 places the web view beneath the layout's other children, so the back button
        // stays on top.
        container.addView(webView, 0);
        backId = resources.getIdentifier("back", "id", packageName);
        container.findViewById(backId).setOnClickListener(this);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backId) {
            // Only initWeb sets webView, so a non-null value means web mode.
            if (webView != null) {
                activity.finish();
            } else {
                activity.showView(new LoginView(activity, MSSdk.getInstance().getFbIconResId(), MSSdk.getInstance().getVisiterIconResId()));
            }
        } else if (v.getId() == submitId) {
            final String account = accountInput.getText().toString();
            final String password = passwordInput.getText().toString();
            // The confirmation goes into the request as typed; nothing here compares it with the
            // password.
            AccountRequests.registerAccount(account, password, confirmPasswordInput.getText().toString(),
                    emailInput.getText().toString(), DeviceUtil.getDeviceId(context), new ResponseCallback<LoginResult2>() {
                        @Override
                        public void onFailed(int code, String message) {
                            // A null message falls back to the SDK's network-error string.
                            if (message == null) {
                                message = ResourceLookup.getStringRes("mf_net_exception", context);
                            }
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess(LoginResult2 loginResult) {
                            // Concatenating with "" stores the text "null" when the token is null
                            // instead of throwing.
                            PrefsStore.getInstance(getContext()).putString("token", loginResult.token + "");
                            // Finishing is only requested here; the steps after it still use
                            // context to save the credentials, log the registration and call
                            // AutoLogin.
                            activity.finish();
                            CredentialStore.save(context, account, password);
                            Analytics.getInstance().logCompleteRegistration(context);

                            MSSdk.getInstance().AutoLogin(getContext(), null);
                        }
                    });
        }
    }
}
