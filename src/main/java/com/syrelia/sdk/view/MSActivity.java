/*
 * Hosts the SDK's screens in a full-screen activity with a dark translucent background, hidden
 * navigation and a touch-consuming container. The integer extra "V" picks the screen, and the
 * extras "R", "P", "G" and "E" carry its data. On create it swaps MSSdk.mProgressDialog for its
 * own LoadingDialog and restores the previous dialog in finish. onActivityResult passes every
 * result to the Facebook CallbackManager first, then handles Google sign-in (request code 1009)
 * and FileChooser results. The back key is ignored.
 */
package com.syrelia.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.syrelia.sdk.MSSdk;

import analytics.Analytics;

import model.LoginResult2;

import response.ResponseCallback;

import sdk.api.AccountRequests;

import ui.FloatView;

import app.resources.ResourceLookup;

import util.PermissionHelper;
import util.PrefsStore;

public class MSActivity extends Activity {

    /**
     * Holds the SDK-wide loading dialog that was current before this activity replaced it, so
     * finish can restore it.
     */
    private LoadingDialog previousProgressDialog;
    private FrameLayout contentLayout;
    /**
     * Built only for view type 101; null for every other screen.
     */
    public GoogleSignInClient googleSignInClient;

    @Override
    public void finish() {
        super.finish();
        MSSdk.mProgressDialog = previousProgressDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager first, whatever the request code.
        CallbackManager callbackManager = LoginView.callbackManager;
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1009 is handled as a Google sign-in result.
        if (requestCode == 1009) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.i("GOOGLE LOGIN RESULT", data.getDataString() == null ? "null" : data.getDataString());
            handleSignInResult(result);
        } else if (requestCode == FileChooser.REQUEST_CODE) {
            handleFileChooserResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty on purpose of behaviour: the back key does nothing, and the screen closes only through
     * finish.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Whenever system UI visibility changes, the navigation bar is hidden again.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                MSSdk.getInstance().hideNav(MSActivity.this);
            }
        });
        // The old dialog is saved before the new one replaces it.
        previousProgressDialog = MSSdk.mProgressDialog;
        MSSdk.mProgressDialog = LoadingDialog.create(this);
        contentLayout = new FrameLayout(this);
        //block click event
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setContentView(contentLayout);
        // Must come after setContentView, because the helper takes the first child of the content
        // frame.
        SoftKeyboardLayoutHelper.attach(this);

        // ColorDrawable takes ARGB: alpha 0x50 over black gives a partly see-through dark
        // background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x50000000));
        MSSdk.getInstance().hideNav(this);

        // A missing "V" extra gives -1, which reaches the default branch and closes the activity.
        int viewType = getIntent().getIntExtra("V", -1);
        showViewForRequest(viewType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Types 102 and 1021 both show a FloatView for the URL in "R", with 1021 also locking
     * portrait. Types 103 and 104 share the RegisterView. Any other value closes the activity.
     */
    private void showViewForRequest(int viewType) {
        switch (viewType) {
            case 101:
                // 登录
                googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail().requestIdToken(ResourceLookup.getStringRes("default_web_client_id", this))
                        .build());
                showView(new LoginView(this, MSSdk.getInstance().getFbIconResId(), MSSdk.getInstance().getVisiterIconResId()));
                break;
            case 102:
                // 浮动工具
                String url = getIntent().getStringExtra("R");
                showView(new FloatView(MSSdk.mContext, this, url));
                break;
            case 103:
            case 104:
                // 注册激活
                String r = getIntent().getStringExtra("R");
                String p = getIntent().getStringExtra("P");
                String g = getIntent().getStringExtra("G");
                String e = getIntent().getStringExtra("E");
                showView(new RegisterView(this, this, r, p, g, e));
                break;
            case 1021:
                String portraitUrl = getIntent().getStringExtra("R");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                showView(new FloatView(MSSdk.mContext, this, portraitUrl));
                break;
            default:
                finish();
                break;
        }

    }

    //process result for google login
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            try {
                finish();
                Log.i("accountID", acct.getId());
                AccountRequests.loginGoogle(acct.getId(), acct.getEmail(), acct.getDisplayName(),
                        new ResponseCallback<LoginResult2>() {
                            public void onSuccess(LoginResult2 data) {
                                // Concatenating with "" stores the token's string form, so a null
                                // token is saved as "null".
                                PrefsStore.getInstance(MSActivity.this).put("token", "" + data.token);
                                if (data.isNew == 1) {
                                    Analytics.getInstance().logCompleteRegistration(MSActivity.this);
                                }
                                MSSdk.getInstance().AutoLogin(MSActivity.this, null);
                            }

                            public void onFailed(int statusCode, String msg) {
                                MSSdk.getInstance().LoginFail(statusCode, msg);
                            }
                        });
            } catch (Exception e) {
                Log.e("SignInException", e.getMessage());
            }
        }
    }

    /**
     * From Lollipop on, the array callback gets the picked URI. With RESULT_OK but no data URI,
     * the camera path is used; on cancel it gets null. Earlier versions get a single URI or null.
     * Each callback is cleared after one delivery, so a later result with no pending callback is
     * ignored.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (FileChooser.filePathCallbacks == null)
                return;
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null || intent.getData() == null) {
                    if (FileChooser.cameraPath != null) {
                        results = new Uri[]{Uri.parse(FileChooser.cameraPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            FileChooser.filePathCallbacks.onReceiveValue(results);
            FileChooser.filePathCallbacks = null;
        } else {
            if (FileChooser.filePathCallback == null)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            FileChooser.filePathCallback.onReceiveValue(result);
            FileChooser.filePathCallback = null;
        }
    }

}
