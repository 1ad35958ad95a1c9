/*
 * Builds the account login screen hosted in MSActivity and routes each sign-in choice through one
 * onClick. init inflates the layout by name and refills the account and password fields from
 * encrypted values in the "info" preferences. It also shows or hides the Facebook button from the
 * stored GameConfig and sets up the clickable terms text. Every login button first passes
 * checkAgreement, which also records consent. Password, Facebook and Google-web logins store the
 * returned token in PrefsStore and then call MSSdk AutoLogin, while the visitor path requests a
 * storage permission before handing off to MSSdk Login3.
 */
package com.syrelia.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syrelia.sdk.MSSdk;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import analytics.Analytics;
import app.resources.ResourceLookup;
import model.GameConfig;
import model.LoginResult2;
import response.ResponseCallback;
import sdk.api.AccountRequests;
import sdk.api.SdkConfig;
import userdb.UserDatabase;
import util.CipherUtil;
import util.CredentialStore;
import util.Logger;
import util.PermissionHelper;
import util.PrefsStore;

/**
 * View ids are resolved by name in init and kept as ints so onClick can match v.getId() against
 * them; signUpId and forgotPasswordId hold 0 until then.
 */
public class LoginView extends LinearLayout implements View.OnClickListener {
    private View rootView;
    private int signUpId = 0;
    private int forgotPasswordId = 0;
    private int loginButtonId;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView versionText;
    private TextView visitorText;
    private int visitorId;
    private int facebookLoginId;
    private int googleLoginId;
    private int agreementId;
    private int policyTextId;
    private CheckBox agreementCheck;
    private AgreementDialog termsDialog;
    private AgreementDialog policyDialog;
    SharedPreferences prefs;

    private int drawableRes;
    private Context context;
    private MSActivity activity;
    /**
     * Static and public, so it outlives this view; init assigns it only when facebook_auth is 1,
     * and loginWithFacebook registers its callback on it.
     */
    public static CallbackManager callbackManager;
    private Resources resources;
    private String packageName;
    UserDatabase userDatabase;
    /**
     * Filled at click time so the success callback saves exactly what was submitted, even if the
     * fields change meanwhile.
     */
    String account = "";
    String password = "";
    String cipherKey = "CIPHER_KEY_PLACEHOLDER";
    private GameConfig initConfig;

    /**
     * imgResId replaces the top drawable of the Facebook button and visitorIconResId that of the
     * visitor text; 0 for either keeps the layout's own drawable.
     */
    public LoginView(Context context, int imgResId, int visitorIconResId) {
        super(context);
        this.context = context;
        activity = (MSActivity) context;
        drawableRes = visitorIconResId;

        // drawableRes must be set before init, which applies it to the visitor text.
        init();
        // Runs after init because facebookLoginId is only known once init has resolved it.
        if (imgResId != 0) {
            ((TextView) findViewById(facebookLoginId)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(imgResId), null, null);
        }
    }


    @Override
    public void onClick(View v) {
        // Sign-up and forgot-password only swap the screen, so they skip the agreement check that
        // guards each login button below.
        if (v.getId() == signUpId) {
            Analytics.getInstance().logClickRegist();
            activity.showView(new RegisterView(activity));
        } else if (v.getId() == forgotPasswordId) {
            activity.showView(new ForgotPasswordView(activity));
        } else if (v.getId() == loginButtonId) {
            // checkAgreement returns true when the user has not agreed, so the branch stops here
            // without sending anything.
            if (checkAgreement()) {
                return;
            }
            account = accountInput.getText().toString();
            password = passwordInput.getText().toString();
            AccountRequests.loginAccount(account,password,new ResponseCallback<LoginResult2>() {
                @Override
                public void onFailed(int code, String message) {
                    // MSSdk is told of the failure first; a null message is treated as a network
                    // problem and replaced by the localized mf_net_exception text.
                    MSSdk.getInstance().LoginFail(code, message);
                    if (message == null)
                    {
                        String LOGIN_NETWORK_ERROR = ResourceLookup.getStringRes("mf_net_exception", context);
                        Toast.makeText(getContext(), LOGIN_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getContext(), message+"", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(LoginResult2 loginResult) {
                    // The token is stored before finishing the activity and calling AutoLogin, the
                    // same closing sequence the other login paths use.
                    PrefsStore.getInstance(getContext()).putString("token", loginResult.token+"");
                    activity.finish();
                    // CredentialStore receives the plain account and password captured when the
                    // button was pressed.
                    CredentialStore.save(context, account, password);

                    MSSdk.getInstance().AutoLogin(getContext(), null);
                }
            });

        } else if (v.getId() == facebookLoginId) {
            if (checkAgreement()) {
                return;
            }
            Analytics.getInstance().logClickRegist();
            loginWithFacebook();
        } else if (v.getId() == visitorId) {
            if (checkAgreement()) {
                return;
            }
            Analytics.getInstance().logClickRegist();
            // The visitor flow needs WRITE_EXTERNAL_STORAGE; 1002 is the request code for the
            // permission request and is reused for the settings screen below.
            PermissionHelper.requestPermissions(activity, 1002, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    // Finishes the login activity first, then MSSdk Login3 continues the visitor
                    // login with the activity as context.
                    activity.finish();
                    MSSdk.getInstance().Login3(activity);
                }

                // When denied but still askable, nothing happens and the user stays on this screen
                // to tap again.
                @Override
                public void onDenied(String[] permissions, boolean neverAskAgain) {
                    // permission can no longer be requested: open the app's settings page
                    if (neverAskAgain) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, 1002);
                    }
                }
            });
        } else if (v.getId() == googleLoginId) {
            if (checkAgreement()) {
                return;
            }
            // initConfig is read from SdkConfig in init; google_auth of 1 starts the activity's
            // native Google sign-in client with request code 1009, any other value falls back to
            // the web sign-in page.
            if (initConfig.google_auth == 1) {
                Intent signInIntent = activity.googleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, 1009);
            } else {
                activity.showView(new WebViewLayout(activity, activity));
            }

        }
    }

    private void loginWithFacebook() {
        // Logging out first clears any cached Facebook session, so the login prompt starts with no
        // session.
        LoginManager.getInstance().logOut();
        // In the Facebook SDK, results reach this callback only once the activity result is passed
        // on to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After login, a Graph "me" request fetches the profile; its callback reads id,
                // email and name and sends them to the SDK server.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    String facebook_id = object.getString("id");
                                    // optString with a "" default lets a profile without an email
                                    // still proceed, whereas a missing id or name throws into the
                                    // catch below.
                                    String email = object.optString("email", "");
                                    String userName = object.getString("name");
                                    ((Activity)context).finish();

                                    AccountRequests.loginFacebook(facebook_id,email,userName,new ResponseCallback<LoginResult2>() {
                                        @Override
                                        public void onFailed(int code, String message) {
                                            MSSdk.getInstance().LoginFail(code, message);
                                        }

                                        @Override
                                        public void onSuccess(LoginResult2 loginResult) {
                                            PrefsStore.getInstance(context).putString("token", loginResult.token+"");
                                            // A Facebook account has no password here, so a fixed
                                            // marker string is saved in its place alongside the
                                            // returned username.
                                            CredentialStore.save(context, loginResult.username, "FB_LOGIN_PASSWORD");

                                            // isNew equal to 1 marks a first-time account, which
                                            // is logged as a completed registration.
                                            if (loginResult.isNew == 1){
                                                Analytics.getInstance().logCompleteRegistration(context);
                                            }
                                            MSSdk.getInstance().AutoLogin(context,null);

                                        }
                                    });
                                } catch (Exception e) {
                                    Logger.log("LoginView", "--------" + e.getMessage());
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                //facebook要的参数
                parameters.putString("fields", "name,email,gender,link");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Logger.log("LoginView", "" + exception.toString());
            }
        });
        // Opens the Facebook login UI on the hosting activity, asking for public_profile and
        // email; it follows registerCallback so the result has a receiver.
        LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "email"));
    }

    public void init() {


        resources = context.getResources();
        packageName = context.getPackageName();
        // Mode 0 is MODE_PRIVATE.
        prefs = context.getSharedPreferences("info",0);
        userDatabase = UserDatabase.getInstance(MSSdk.mContext);
        signUpId = resources.getIdentifier("sign_up", "id", packageName);
        forgotPasswordId = resources.getIdentifier("forgot_psw", "id", packageName);
        loginButtonId = resources.getIdentifier("login", "id", packageName);
        agreementId = resources.getIdentifier("cb_agreement", "id", packageName);
        policyTextId = resources.getIdentifier("tv_policy", "id", packageName);

        int loginLayout = resources.getIdentifier("mf_user_login_layout", "layout", packageName);
        rootView = LayoutInflater.from(context).inflate(loginLayout, this);
        int accountId = resources.getIdentifier("account", "id", packageName);
        accountInput = (EditText) rootView.findViewById(accountId);
        int passwordId = resources.getIdentifier("password", "id", packageName);
        passwordInput = (EditText) rootView.findViewById(passwordId);
        // Stored credentials are filled in only when "sharep" holds a non-empty value; "sharep1"
        // holds the matching password.
        if (prefs.getString("sharep", "")==null || prefs.getString("sharep", "").equals(""))
        {

        } else
        {
            String accountCipherStr = prefs.getString("sharep", "");
            String passwordCipherStr = prefs.getString("sharep1", "");
            try {
                // Each value is Base64 text of CipherUtil ciphertext, decoded to bytes, decrypted,
                // then read as UTF-8. Both setText calls come after both decryptions, so any
                // failure leaves both fields empty.
                String decryptedAccount = new String(CipherUtil.decrypt(Base64.decode(accountCipherStr.getBytes("UTF-8"), Base64.DEFAULT)), "UTF-8");
                String decryptedPassword = new String(CipherUtil.decrypt(Base64.decode(passwordCipherStr.getBytes("UTF-8"), Base64.DEFAULT)), "UTF-8");
                accountInput.setText(decryptedAccount);
                passwordInput.setText(decryptedPassword);
            } catch (Exception e) {

            }
        }
        visitorId = resources.getIdentifier("account_login_visitor", "id", packageName);
        visitorText = (TextView) findViewById(visitorId);
        if (drawableRes != 0) {
            Drawable topDrawable = getResources().getDrawable(drawableRes);
            visitorText.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
        }


        facebookLoginId = resources.getIdentifier("account_login_fb2", "id", packageName);
        googleLoginId = resources.getIdentifier("account_login_google", "id", packageName);
        // The "init" GameConfig must already be stored in SdkConfig.prefsStore, since the Facebook
        // and Google branches read its auth flags.
        initConfig = (GameConfig) SdkConfig.prefsStore.getObject("init");
        // When facebook_auth is not 1 the button is hidden, gets no listener, and callbackManager
        // is not created here.
        if (initConfig.facebook_auth == 1) {
            callbackManager = CallbackManager.Factory.create();
            rootView.findViewById(facebookLoginId).setVisibility(View.VISIBLE);
            rootView.findViewById(facebookLoginId).setOnClickListener(this);
        } else {
            rootView.findViewById(facebookLoginId).setVisibility(View.GONE);
        }

        //显示SDK的版本号
        int versionId = resources.getIdentifier("version", "id", packageName);
        versionText = (TextView) findViewById(versionId);
        versionText.setText(SdkConfig.sdkVersion);

        // A layout without cb_agreement leaves this null, and checkAgreement then blocks every
        // login.
        agreementCheck = (CheckBox) rootView.findViewById(agreementId);

        rootView.findViewById(signUpId).setOnClickListener(this);
        rootView.findViewById(forgotPasswordId).setOnClickListener(this);
        rootView.findViewById(loginButtonId).setOnClickListener(this);

        rootView.findViewById(visitorId).setOnClickListener(this);

        rootView.findViewById(googleLoginId).setOnClickListener(this);

        // setupTerms runs last because it needs agreementCheck and rootView from above.
        setupTerms();
    }

    /**
     * Returns true to mean "stop": the checkbox is missing, or it is unchecked and a short toast
     * is shown. When checked it saves "agreement" in PrefsStore so setupTerms pre-ticks the box
     * next time.
     */
    private boolean checkAgreement() {
        if (agreementCheck == null) {
            return true;
        }
        if (!agreementCheck.isChecked()) {
            String s = ResourceLookup.getStringRes("toast_agreement", getContext());
            Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            PrefsStore.getInstance(getContext()).putString("agreement", "agreement");
            return false;
        }
    }

    private void setupTerms() {
        // Any stored value counts as prior consent, not only the string "agreement".
        if (PrefsStore.getInstance(getContext()).getString("agreement") != null) {
            agreementCheck.setChecked(true);
        }
        Locale locale;
        // From Android N the configuration holds a locale list whose first entry is the primary
        // one; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = this.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = this.getResources().getConfiguration().locale;
        }
        // The spans below sit at fixed character offsets into the localized mf_policy string, so
        // rewording that string in zh, ko or en means moving the offsets too; other languages get
        // plain text with no links.
        SpannableString policy = new SpannableString(ResourceLookup.getStringRes("mf_policy", activity));
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#598eef"));
        UnderlineSpan underlineSpan1 = new UnderlineSpan();
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.parseColor("#598eef"));
        UnderlineSpan underlineSpan2 = new UnderlineSpan();
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The dialog is built on the first tap and reused afterwards.
                if (termsDialog == null) {
                    termsDialog = new AgreementDialog(activity, "terms");
                }
                termsDialog.show();
            }
        };
        ClickableSpan policySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (policyDialog == null) {
                    policyDialog = new AgreementDialog(activity, "policy");
                }
                policyDialog.show();
            }
        };
        if (locale.getLanguage().equals("zh")) {
            // The first range opens the terms dialog and the second the policy dialog; for zh they
            // cover characters 7 to 10 and 12 to 16, since the end index is exclusive.
            policy.setSpan(colorSpan1, 7, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            policy.setSpan(underlineSpan1, 7, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            policy.setSpan(termsSpan, 7, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            policy.setSpan(colorSpan2, 12, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            policy.setSpan(underlineSpan2, 12, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            policy.setSpan(policySpan, 12, 17, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (locale.getLanguage().equals("ko")) {
            policy.setSpan(colorSpan1, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            policy.setSpan(underlineSpan1, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            policy.setSpan(termsSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            policy.setSpan(colorSpan2, 5, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            policy.setSpan(underlineSpan2, 5, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            policy.setSpan(policySpan, 5, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (locale.getLanguage().equals("en")) {
            // For en, terms spans 16 characters (23 up to 39) and policy spans 14 (44 up to 58).
            policy.setSpan(colorSpan1, 23, 39, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            policy.setSpan(underlineSpan1, 23, 39, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            policy.setSpan(termsSpan, 23, 39, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            policy.setSpan(colorSpan2, 44, 58, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            policy.setSpan(underlineSpan2, 44, 58, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            policy.setSpan(policySpan, 44, 58, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        TextView textView = (TextView) rootView.findViewById(policyTextId);
        textView.setText(policy);
        // LinkMovementMethod routes taps to the ClickableSpans; the transparent highlight hides
        // the selection color left on a tapped link.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

}
