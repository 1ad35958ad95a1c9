/*
 * Acts as the single entry point through which a game starts the SDK, logs users in and out, opens
 * payment flows for several stores or a web page, and shows the floating menu, feedback and review
 * screens. Every result from these flows goes to mfContext.listener, which wraps it in a Message
 * for messageHandler; that handler updates login state and the float, then passes the result on to
 * the game's IMSListener. Shared state sits in static SdkConfig fields, with the login token in
 * PrefsStore under "token". Once the game reports its server entry, TaskHandler polls for the
 * message dot and ban status every 300 to 599 seconds, and after each poll it queries pending
 * store purchases again. setSingleActivity must come before MFInit, and MFInit must come before
 * login or payment.
 */
package com.syrelia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrelia.sdk.amazon.SampleIapManager;
import com.syrelia.sdk.amazon.SamplePurchasingListener;
import com.syrelia.sdk.enums.HostType;
import com.syrelia.sdk.enums.MSPublisherChannel;
import com.syrelia.sdk.fcm.FcmPush;
import com.syrelia.sdk.floatview.FloatManager;
import com.syrelia.sdk.floatwindow.FloatViewService;
import com.syrelia.sdk.google.BillingManager;
import com.syrelia.sdk.google.GPBridgeActivity;
import com.syrelia.sdk.listener.IAutoLoginListener;
import com.syrelia.sdk.listener.IMSListener;
import com.syrelia.sdk.listener.OnEvaluationDialogClickListener;
import com.syrelia.sdk.onestore.OneStoreBilling;
import com.syrelia.sdk.onestore.OneStorePay;
import com.syrelia.sdk.samsung.SamSungPayActivity;
import com.syrelia.sdk.samsung.SamSungPayManager;
import com.syrelia.sdk.utils.Crypto;
import com.syrelia.sdk.view.EvaluationDialog;
import com.syrelia.sdk.view.LoadingDialog;
import com.syrelia.sdk.view.MSActivity;
import com.syrelia.sdk.view.NoticeView;
import com.syrelia.sdk.view.SdkDialog;

import analytics.Analytics;
import app.resources.ResourceLookup;
import api.PaymentApi;
import assets.AssetReader;
import amazon.billing.AmazonBilling;
import amazon.billing.ProductIds;
import config.HostConfig;
import config.SdkInitializer;
import sdk.api.AccountRequests;
import sdk.api.SdkConfig;
import http.HttpConfigBuilder;
import http.NetLogger;
import http.RequestFactory;
import login.LoginType;
import model.GameConfig;
import model.LoginResult2;
import model.OrderCache;
import model.OrderResult;
import model.SdkConstants;
import model.SignedId;
import model.UserInfo;
import params.ParamInterceptor;
import response.ResponseCallback;
import response.TypedResponse;
import sign.SignInterceptor;
import util.AppInfo;
import util.AppSetup;
import util.CredentialStore;
import util.DeviceUtil;
import util.Logger;
import util.PrefsStore;
import util.UserInfoMapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Android-SDK 개발사 접속 Port
 */
public class MSSdk {

    /**
     * Created lazily by getInstance and never replaced afterwards, so all instance fields belong
     * to this one object.
     */
    private static MSSdk instance = null;
    /**
     * Set by MFInit and by onCreate. Several paths cast it to Activity, so it must be an Activity.
     * A null value means the SDK has not been initialized, and Logout, Login, OpenPayCenter and
     * MOLPay check for that.
     */
    public static Context mContext;
    /**
     * Created in MFInit and set to null in onDestroy. messageHandler dismisses it on every success
     * or failure message when it is showing.
     */
    public static LoadingDialog mProgressDialog;

    /**
     * Filled only when showEvaluationDialog's requestReviewFlow succeeds. While it is null,
     * evaluateByCore sends the user to the store page.
     */
    private static ReviewInfo reviewInfo;
    /**
     * Set by serviceConnection once the bound FloatViewService connects, and cleared on
     * disconnect. It stays null in single-activity mode and until the binding completes.
     */
    private FloatViewService floatService;
    /**
     * Used only in single-activity mode. MFInit hides and replaces it on each call.
     */
    private FloatManager floatManager;
    /**
     * Created in MFInit, or in onResume if it is missing. updateUserInfo uses it directly, so
     * MFInit has to run first.
     */
    private TaskHandler taskHandler;

    /**
     * Holds a value only on API 21 and above. When it is null the poll interval stays at a fixed
     * 300 seconds.
     */
    private static ThreadLocalRandom random;

    /**
     * Shared SDK dialog. OpenPayCenter and MOLPay reassign it, and AutoLogin and tryLogin dismiss
     * whichever instance it holds at that moment.
     */
    public static SdkDialog dialog;
    /**
     * Amazon in-app purchasing helper, activated in MFInit against the Activity cast from
     * mContext.
     */
    private SampleIapManager iapManager;
    /**
     * Flag passed by the one-argument Login overload.
     */
    public static final int MF_LOGIN = 112;
    /**
     * The Message.what value that both schedules and identifies the periodic message/ban poll in
     * TaskHandler.
     */
    public static final int RED_POINT_HANDLE_WHAT = 1516;
    /**
     * 외부에서 사용하는 listener
     */
    private static IMSListener listener;

    /**
     * SDK 全局上下文, 其 listener 把回调转发到主线程
     */
    public static SdkConfig mfContext = new SdkConfig();

    /**
     * Replaces the global listener with one that turns each callback into a Message on
     * messageHandler. messageHandler is a field initializer, so it already exists when this body
     * runs. Its no-argument Handler attaches to the looper of the thread that first calls
     * getInstance, so that thread must have a Looper, usually the main thread.
     */
    private MSSdk() {
        mfContext.listener = new IMSListener() {
            @Override
            public void onFailed(int tag, int errorCode, String message) {
                Message msg = new Message();
                msg.what = tag;
                msg.arg1 = errorCode;
                // arg2 tells messageHandler which branch to run: 0 means success, -1 failure, -2
                // quit and 2 a purchase update. arg1 carries the error code.
                msg.arg2 = -1;//error
                msg.obj = message;
                // A fresh Message is built on every call, so callbacks coming from background
                // threads are handed over to messageHandler's thread.
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int tag, String data) {
                Message msg = new Message();
                msg.what = tag;
                msg.arg1 = 0;
                msg.arg2 = 0;//success
                msg.obj = data;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onQuit(int tag, String data) {
                Message msg = new Message();
                msg.what = tag;
                // arg1 is left at its default of 0, and the quit branch does not read it.
                msg.arg2 = -2;//quit
                msg.obj = data;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onPurchasesUpdate(Purchase purchases) {
                // 인앱결제 성공 후의 콜백함수입니다  Callback function after successful in-app purchase
                Message msg = new Message();
                msg.what = IMSListener.PURCHASES_UPDATE;
                // arg2 2 sends the message to the purchase branch, which casts obj back to
                // Purchase.
                msg.arg2 = 2;//APP_IN_PURCHASE
                msg.obj = purchases;
                messageHandler.sendMessage(msg);
            }
        };
    }

    // Weak 참조로 가비지 컬렉션 문제를 회피
    private static final class TaskHandler extends Handler {
        /**
         * Holds the SDK weakly. The handler reaches floatService and taskHandler through get().
         */
        WeakReference<MSSdk> sdkRef;

        TaskHandler(MSSdk md) {
            sdkRef = new WeakReference<>(md);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Each message sends one poll request and schedules the next poll. Login, onResume
                // and updateUserInfo start the chain, and hideFloat stops it.
                case MSSdk.RED_POINT_HANDLE_WHAT:
                    // 定时查询客服消息红点与封号状态
                    AccountRequests.queryMessages(new TypedResponse() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                // Expects a data object with an integer msg_cs. If the field or
                                // object is missing, unboxing or parsing throws, and the catch
                                // below only logs it, so neither the dot nor the ban check is
                                // updated.
                                int msgCs = JSON.parseObject(data).getJSONObject("data").getInteger("msg_cs");
                                String banned = JSON.parseObject(data).getJSONObject("data").getString("banned");
                                // Any non-zero count shows the dot: 3 unread gives true and 0
                                // gives false.
                                boolean showDot = msgCs != 0;
                                // In single-activity mode the float is a FloatManager;
                                // otherwise it is the bound FloatViewService.
                                if (SdkConfig.singleActivity) {
                                    FloatManager.getInstance().setDotVisible(showDot);
                                } else {
                                    sdkRef.get().floatService.showDot(showDot);
                                }
                                // Only the exact string "Y" counts as banned. onQuit goes straight
                                // to the game's listener and skips messageHandler.
                                if (banned != null && banned.equals("Y")) {
                                    listener.onQuit(IMSListener.BANNED, "Account be banned");
                                }
                            } catch (Exception e) {
                                Logger.error("MSSDK", e.getMessage());
                            }
                            // Runs after every successful poll response, even when parsing failed,
                            // so pending store purchases are queried again each poll cycle.
                            initPayChannel();
                        }
                    });

                    // Clears any poll already queued so that only one pending poll exists;
                    // otherwise the calls from onResume or updateUserInfo would stack up extra
                    // chains.
                    sdkRef.get().taskHandler.removeMessages(RED_POINT_HANDLE_WHAT);

                    // 300 到 599 秒之间的随机间隔
                    int delay = (random != null ? 300 + random.nextInt(300) : 300) * 1000;

                    // The next poll is scheduled right away, not in the response callback, so
                    // polling continues even when a request fails.
                    sdkRef.get().taskHandler.sendEmptyMessageDelayed(RED_POINT_HANDLE_WHAT, delay);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Used only when single-activity mode is off. MFInit binds it and onDestroy unbinds it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a LocalBinder from FloatViewService, which means a service
            // in the same process.
            FloatViewService.LocalBinder localBinder = (FloatViewService.LocalBinder) service;
            floatService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Once this is null, openUserCenter, openFs and showFloat fall back to floatManager or
            // do nothing.
            floatService = null;
            Logger.error("ServiceConnection", "--------------disconnect");
        }
    };


    /**
     * Icon resource ids given through setResId. Both are 0 until set.
     */
    private int fbIconResId = 0;
    private int visiterIconResId = 0;


    /**
     * @return 如果初化化过则返回初始的实例，否则创建一个并返回
     */
    public static synchronized MSSdk getInstance() {
        if (null == instance) {
            instance = new MSSdk();
        }
        return instance;
    }

    /**
     * Only logs AppsFlyer attribution results. AppInit registers it when statistics are enabled.
     */
    private AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onAttributionFailure(String errorMsg) {
            Logger.error("AF", "error onAttributionFailure : " + errorMsg);

        }

        @Override
        public void onConversionDataFail(String errorMsg) {
            Logger.error("AF", "error getting conversion data: " + errorMsg);
        }

        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            for (String attrName : conversionData.keySet())
                Logger.debug("AF", "attribute: " + attrName + " = " + conversionData.get(attrName));
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            for (String attrName : conversionData.keySet())
                Logger.debug("AF", "attribute: " + attrName + " = " + conversionData.get(attrName));

        }
    };

    /**
     * androidSdk 초기화
     *
     * @param publicKey
     * @param privateKey
     */
    public void MFInit(Context context, String publicKey, String privateKey, IMSListener listener) {
        // Stored statically and cast to Activity here and in initPayChannel, so callers must pass
        // an Activity.
        mContext = context;

        // The public key becomes the app id that is sent and signed with every payment URL. The
        // private key is kept as the app token.
        SdkConfig.appId = publicKey;
        SdkConfig.appToken = privateKey;
        SdkConfig.versionName = AppInfo.getVersionName(context);
        // The game's listener. messageHandler and several payment failure paths report to it
        // directly.
        MSSdk.listener = listener;

        mProgressDialog = LoadingDialog.create(context);

        SdkConfig.prefsStore = PrefsStore.getInstance(context);

        dialog = SdkDialog.getInstance(context);

        // Throws ClassCastException when the context is not an Activity, before any other setup
        // below runs.
        iapManager = new SampleIapManager((Activity) mContext);
        iapManager.activate();

        // 인앱결제 콜백 등록
        SamplePurchasingListener purchasingListener = new SamplePurchasingListener(iapManager);
        Log.d("Amazon", "onCreate: registering PurchasingListener");
        // Registered against the application context. Results go through SamplePurchasingListener
        // into iapManager.
        PurchasingService.registerListener(mContext.getApplicationContext(), purchasingListener);
        Log.d("Amazon", "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
        // OpenPayCenter compares this value with "2" to choose Amazon billing, and it is sent as
        // device_type in the web-pay and MOLPay URLs.
        SdkConfig.deviceType = AssetReader.readAssetFile(mContext, "payway.txt");

        // The float mode is chosen here from singleActivity, so setSingleActivity must be
        // called before MFInit.
        if (!SdkConfig.singleActivity) {
            // startService keeps the service running on its own. bindService delivers floatService
            // later through serviceConnection, so the float is not reachable until
            // onServiceConnected fires.
            Intent serviceIntent = new Intent(mContext, FloatViewService.class);
            mContext.startService(serviceIntent);
            mContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // On a repeated MFInit the old manager is hidden and dropped first, so only one float
            // remains on screen.
            if (floatManager != null) {
                floatManager.hide();
                floatManager = null;
            }
            floatManager = FloatManager.create();
        }

        AccountRequests.initSdkSession();
        SdkInitializer.initialize(true);

        // TaskHandler's implicit Handler constructor attaches it to this thread's looper, so
        // MFInit must run on a thread that has one.
        taskHandler = new TaskHandler(this);

        // ThreadLocalRandom 仅在 API 21 及以上使用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The value belongs to this thread. TaskHandler uses it on its own looper thread,
            // which is the same thread because it is created just above.
            random = ThreadLocalRandom.current();
        }
    }

    /**
     * 开启App
     */
    public void ActiveApp(Context context, String level) {
        // Passes the activation event and level to the analytics helper.
        Analytics.getInstance().logActiveApp(context, level);
    }

    public void LogEvent(Context context, String eventName) {
        // Logs a custom event by name only, with no parameters.
        Analytics.getInstance().logCustomEvent(context, eventName);
    }

    /**
     * 设置调试模式
     *
     * @param bool 调试模式开关
     */
    public void setDebugLog(boolean bool) {
        // Toggles network logging, the SDK Logger and Facebook debug mode together. The three
        // Facebook logging behaviours are added on every call, even when bool is false.
        NetLogger.setEnabled(bool);
        NetLogger.setTag("MSSDK");
        Logger.setDebug(bool);
        FacebookSdk.setIsDebugEnabled(bool);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
    }

    /**
     * 设置启用单activity
     */
    public void setSingleActivity(boolean singleActivity) {
        // Decides between FloatManager and FloatViewService in MFInit.
        SdkConfig.singleActivity = singleActivity;
    }

    /**
     * 设置登录来源渠道
     */
    public void setChannel(MSPublisherChannel publisherChannel) {
        // Chooses which native store OpenPayCenter uses and which extra purchase query
        // initPayChannel runs.
        SdkConfig.publisherChannel = publisherChannel;
    }

    /**
     * 退出登录
     */
    public void Logout(Context context) {
        // Without MFInit, logout only shows a toast; no listener callback is sent.
        if (mContext == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        // With the token gone, AutoLogin on the next Login finds nothing and opens the login
        // activity.
        PrefsStore.getInstance(context).remove("token");
        // Also cancels the pending message/ban poll.
        hideFloat();
        Log.e("TAG", "remove cookie");
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears all cookies stored by this app's WebViews.
        cookieManager.removeAllCookie();
        // Goes through messageHandler, whose tag-4 branch clears loggedIn before the game is told.
        mfContext.listener.onSuccess(IMSListener.LOGOUT, "success");
    }

    /**
     * 登陆
     *
     * @param context
     */
    public void Login(Context context, int flag) {
        // Logged before the init checks, so it is recorded even when login is refused.
        Analytics.getInstance().logOpenSdkLogin();
        // The "init" object in prefs holds the saved GameConfig. Without it the SDK counts as not
        // initialized and login only shows a toast.
        GameConfig config = (GameConfig) SdkConfig.prefsStore.getObject("init");
        if (mContext != null && config != null) {
            // With a non-empty SdkConstants.noticeContent and the notice on, the update notice is shown
            // instead of any login.
            if (!SdkConstants.noticeContent.equals("")) {
                if (SdkConfig.noticeEnabled) {
                    this.ForceUpdate(context);
                    return;
                }
            }

            // A stored token is tried first. Only if auto login fails or there is no token does
            // the login activity open.
            this.AutoLogin(context, new IAutoLoginListener() {
                @Override
                public void onError() {
                    startLoginActivity(context);
                }
            });
        } else {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
        }
    }


    public void Login(Context context) {
        // Same as Login(context, flag) with MF_LOGIN.
        Login(context, MF_LOGIN);
    }

    public void Login3(Context context) {
        // Logs in by device id instead of opening the login screen.
        tryLogin(context);
    }

    private void startLoginActivity(Context context) {
        Intent intent = new Intent(context, MSActivity.class);
        // The "V" extra tells MSActivity which screen to show.
        intent.putExtra("V", 101);
        context.startActivity(intent);
    }

    /**
     * 通知登录失败
     *
     * @param errMsg 错误信息
     */
    public void LoginFail(int errCode, String errMsg) {
        // The game always receives code 204 under tag LOGIN, whatever errCode is; only errMsg is
        // passed on.
        mfContext.listener.onFailed(IMSListener.LOGIN, 204, errMsg);
    }

    private void applyLoginInfo(String data) {
        // Sets login state directly, without going through messageHandler, so the game is not
        // given a LOGIN success. Only the VPN auto-login path uses this.
        SdkConfig.loggedIn = true;
        showFloat();
        Map<String, Object> info = JSON.parseObject(data);
        SdkConfig.username = (String) info.get("username");
        SdkConfig.uuid = (String) info.get("uuid");
    }

    private void showVpnDialog(String reason) {
        // VPN 登录受限时的提示对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(ResourceLookup.getStringRes("auth_notice", mContext));
        builder.setMessage(reason);
        builder.setCancelable(false);

        builder.setPositiveButton(ResourceLookup.getStringRes("service_center", mContext), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the feedback page, and the dialog closes.
                openFeedback(mContext);
            }
        });

        builder.setNegativeButton(ResourceLookup.getStringRes("auth_quit", mContext), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Goes through messageHandler's quit branch to the game's onQuit with tag
                // VPN_USING.
                mfContext.listener.onQuit(IMSListener.VPN_USING, "Disable VPN");
            }
        });

        builder.create().show();
    }

    /**
     * 自动登陆
     */
    public void AutoLogin(Context context, IAutoLoginListener autoLoginListener) {
        // No stored token skips the request and calls onError straight away.
        final String token = PrefsStore.getInstance(context).getString("token");
        if (token != null) {
            AccountRequests.autoLogin(context, token, new ResponseCallback<UserInfo>() {
                @Override
                public void onSuccess(UserInfo data) {
                    try {
                        // The shared dialog is closed before the result is reported.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Map<String, Object> infoMap = UserInfoMapper.toMap(data);
                        // The server's signature is removed so it is not part of the signed
                        // content. The token is then added, so the new signature covers {user
                        // fields + token}, and the result is stored under "signature".
                        infoMap.remove("signature");
                        infoMap.put("token", token);
                        String signature = Crypto.sign(infoMap);
                        infoMap.put("signature", signature);
                        // messageHandler's LOGIN branch reads uuid and username from this JSON,
                        // sets loggedIn and shows the float before the game hears of it.
                        mfContext.listener.onSuccess(IMSListener.LOGIN, JSON.toJSONString(infoMap));
                    } catch (Exception e) {
                        // Calls this callback's own onFailed, so a signing error also reports code
                        // 204 and triggers the login-screen fallback.
                        onFailed(-12, "signature fail" + e);
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    // The game is told login failed before onError opens the login activity in
                    // Login.
                    LoginFail(code, message);

                    if (autoLoginListener != null) {
                        autoLoginListener.onError();
                    }
                }

                @Override
                public void onVpnAutoLogin(int code, UserInfo data, String message) {
                    // On a VPN result the user is still marked logged in locally with a freshly
                    // signed map. The game, however, receives a LOGIN failure, and the blocking
                    // VPN dialog is shown.
                    try {
                        Map<String, Object> infoMap = UserInfoMapper.toMap(data);
                        infoMap.remove("signature");
                        infoMap.put("token", token);
                        String signature = Crypto.sign(infoMap);
                        infoMap.put("signature", signature);
                        applyLoginInfo(JSON.toJSONString(infoMap));
                    } catch (Exception e) {
                        // A signing error here only skips the local login state. The failure
                        // report and the dialog below still run.
                        Logger.error("VPNAutoLogin", e.getMessage());
                    }

                    LoginFail(code, message);
                    showVpnDialog(message);
                }
            });
        } else {
            if (autoLoginListener != null) {
                autoLoginListener.onError();
            }
        }
    }

    /**
     * 开启支付中心
     *
     * @param productId       产品Id
     * @param productPrice    产品价格
     * @param roleLevel       游戏内角色等级
     * @param extraParameters 额外 参数
     */
    public void OpenPayCenter(final Context context, final String productId, final String productPrice, int roleLevel, final String extraParameters) {
        // Requires MFInit and a logged-in uuid. Otherwise it shows a toast and sends no callback.
        if (mContext == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(SdkConfig.uuid)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Kept in SdkConfig before the path is chosen, so both native and web pay can read it.
        SdkConfig.productPrice = productPrice;

        dialog = SdkDialog.getInstance(context);
        // The showing check runs on the shared dialog, which is then replaced by a new one from
        // create.
        if (dialog.isShowing()) return;
        dialog = SdkDialog.create(context);

        // Stored for whichever native or web path follows.
        ProductIds.productCode = productId;
        GameConfig config = (GameConfig) SdkConfig.prefsStore.getObject("init");

        // Native store billing is used when verify mode is on, or the app version equals
        // verify_version, and min_level is 0 or above roleLevel. Example: min_level "30" with
        // roleLevel 10 goes native, while roleLevel 40 falls through to web pay. min_level must
        // parse as an int. With no saved config, min_level counts as 0.
        if (config == null || config.verify_mode.equals("on") || config.verify_version.equals(AppInfo.getVersionName(context))) {
            int minRoleLvl = config == null ? 0 : Integer.parseInt(config.min_level);

            if (minRoleLvl > roleLevel || minRoleLvl == 0) {
                // Amazon billing takes priority over the publisher channel whenever the
                // asset-based device type is "2".
                if (SdkConfig.deviceType.equals("2")) {
                    AmazonPay(context, SdkConfig.uuid, productId, extraParameters);
                } else {
                    // Any channel other than google, onestore or samsung does nothing, and the
                    // return below still skips web pay, so the game gets no callback.
                    switch (SdkConfig.publisherChannel) {
                        case google:
                            GooglePay(context, productId, productPrice, extraParameters);
                            break;
                        case onestore:
                            oneStorePay(context, productId, productPrice, extraParameters);
                            break;
                        case samsung:
                            samSungPay(context, productId, productPrice, extraParameters);
                            break;
                        default:
                            break;
                    }
                }
                // Stops here so that a native purchase never also opens web pay.
                return;
            }
        }
        // 网页支付
        AccountRequests.fetchConfig(new ResponseCallback<SignedId>() {
            @Override
            public void onSuccess(SignedId data) {
                String token = PrefsStore.getInstance(context).getString("token");
                Map<String, String> infoMap = new HashMap<>();

                // The signed map holds the same eight fields that the URL below carries, without
                // the signature itself.
                infoMap.put("app_id", SdkConfig.appId);
                infoMap.put("uuid", SdkConfig.uuid);
                infoMap.put("order_id", data.id);
                infoMap.put("product_id", productId);
                infoMap.put("tag", "1");
                infoMap.put("token", token);
                infoMap.put("extInfo", extraParameters);
                infoMap.put("device_type", SdkConfig.deviceType);

                String signature = Crypto.sign(infoMap);
                String payUrl = HostConfig.getPayUrl();
                // Only product_id, token and extInfo are URL-encoded. app_id, uuid, order_id,
                // device_type and the signature are appended as they are. For example, extInfo
                // "a&b" is sent as "a%26b", so it cannot split into a new parameter.
                String targetUrl = payUrl
                        + "?app_id=" + SdkConfig.appId
                        + "&uuid=" + SdkConfig.uuid
                        + "&order_id=" + data.id
                        + "&product_id=" + Uri.encode(productId)
                        + "&tag=1&token=" + Uri.encode(token)
                        + "&extInfo=" + Uri.encode(extraParameters)
                        + "&device_type=" + SdkConfig.deviceType
                        + "&signature=" + signature;
                Logger.error("MSSDK", payUrl);
                // V 103 opens the pay page with the URL in R and the product, price and extra in
                // P, G and E.
                Intent intent = new Intent(context, MSActivity.class);
                intent.putExtra("V", 103);
                intent.putExtra("R", targetUrl);
                intent.putExtra("P", productId);
                intent.putExtra("G", productPrice);
                intent.putExtra("E", extraParameters);
                context.startActivity(intent);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // Reported straight to the game's listener, so messageHandler does not run and the
                // progress dialog is not dismissed by this failure.
                listener.onFailed(IMSListener.PAY, errCode, errMsg);
            }
        });
    }

    /**
     * Creates a server order, saves a locked local order cache keyed by sku, then opens
     * GPBridgeActivity to run the Play purchase. initiateExtInfo later matches the purchase to
     * this cache.
     */
    public void GooglePay(final Context context, final String sku, final String productPrice, final String extraParameters) {
        final String token = PrefsStore.getInstance(context).getString("token");
        AccountRequests.createOrder(SdkConfig.uuid, sku, token, extraParameters, new ResponseCallback<OrderResult>() {
            @Override
            public void onSuccess(OrderResult orderResult) {
                BillingManager billingManager = BillingManager.getInstance((Activity) context);
                OrderCache orderCache = new OrderCache.OrderCacheBuilder()
                        .setProductId(sku).setExtInfo(extraParameters != null && !extraParameters.isEmpty() ? extraParameters : "null or empty")
                        .setOrderId(orderResult.order_id)
                        .setCreateTime(new Date().toString()).setUuid(SdkConfig.uuid)
                        .setChannel("google")
                        .setPrice(productPrice)
                        .setLock(true).build();
                // Keyed by sku. initiateExtInfo looks it up by the purchase's first product id, so
                // one cache entry serves each product.
                billingManager.saveOrder(sku, orderCache);

                Logger.info("WriteOrderExtInfo", orderCache.toString());
                Intent billingIntent = new Intent(context, GPBridgeActivity.class);
                // SINGLE_TOP reuses an existing bridge activity at the top of the stack instead of
                // starting another.
                billingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // 在Intent中增加要购买的商品id
                billingIntent.putExtra("sku", sku);
                // The server order id goes to the bridge activity together with the sku.
                billingIntent.putExtra("order_id", orderResult.order_id);
                context.startActivity(billingIntent);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                Logger.error("PAY_GET_ORDER", errCode + ":" + errMsg);
                // Both failure callbacks report a PAY failure to the game directly.
                listener.onFailed(IMSListener.PAY, errCode, errMsg);
            }

            @Override
            public void onFailure(int kind, int errCode, String requestType, String errMsg) {
                Logger.error("PAY_GET_ORDER", errCode + ":" + errMsg);
                listener.onFailed(IMSListener.PAY, errCode, errMsg);
            }
        });
    }

    public void initiateExtInfo(Activity act, Purchase purchase) {
        // Same as the three-argument form, with an empty extra info.
        initiateExtInfo(act, purchase, "");
    }

    public void initiateExtInfo(Activity act, Purchase purchase, String extraInfo) {
        // Only the first product of the purchase is used as the cache key.
        OrderCache orderCache = BillingManager.getInstance(act).getOrder(purchase.getProducts().get(0));

        if (orderCache == null) {
            // Without a cache, a placeholder with price "0.00" and no order id is built, so the
            // flow below always creates a new server order.
            orderCache = new OrderCache.OrderCacheBuilder()
                    .setProductId(purchase.getProducts().get(0)).setExtInfo(extraInfo != null ? extraInfo : "").setCreateTime(new Date().toString())
                    .setUuid(SdkConfig.uuid).setChannel("google").setPrice("0.00")
                    .setLock(true).build();

            Logger.error("ReadOrderChase", "Order info no chase, create new one");
        } else {
            Logger.error("ReadOrderChase", orderCache.toString());
        }

        // A non-empty cached extInfo overrides the argument, so the extra info from order creation
        // travels with the retry.
        if (orderCache.getExtInfo() != null && !orderCache.getExtInfo().isEmpty()) {
            extraInfo = orderCache.getExtInfo();
        }

        // A purchase cached for another user stops here silently: no order, no handlePurchase and
        // no callback.
        if (!orderCache.getUuid().equals(SdkConfig.uuid)) {
            Logger.error("ChaseOrder", "Different user");
            return;
        }

        // If an order id is already cached, the purchase is handled against that order, and no
        // second order is created.
        if (orderCache.getOrderId() != null && !orderCache.getOrderId().isEmpty()) {
            BillingManager.getInstance(act).handlePurchase(purchase, orderCache.getOrderId());
            Logger.info("OldOrder", orderCache.toString());
            return;
        }

        final String token = PrefsStore.getInstance(act).getString("token");
        final OrderCache cache = orderCache;
        // Reaching this point means no order id exists yet. One is created now, then saved with
        // the cache before the purchase is handled.
        AccountRequests.createOrder(SdkConfig.uuid, purchase.getProducts().get(0), token, extraInfo, new ResponseCallback<OrderResult>() {
            @Override
            public void onSuccess(OrderResult orderResult) {
                BillingManager.getInstance(act).saveOrder(purchase.getProducts().get(0),
                        cache.setOrderTime(new Date().toString()).setOrderId(orderResult.order_id).setLock(false));
                Logger.info("WriteOrderId", cache.toString());
                BillingManager.getInstance(act).handlePurchase(purchase, orderResult.order_id);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                Logger.error("PAY_GET_ORDER", errCode + ":" + errMsg);
                listener.onFailed(IMSListener.PAY, errCode, errMsg);
                // On failure the cache is saved back unlocked and still without an order id, so
                // the next call tries createOrder again.
                BillingManager.getInstance(act).saveOrder(purchase.getSkus().get(0), cache.setLock(false));
            }

            @Override
            public void onFailure(int kind, int errCode, String requestType, String errMsg) {
                Logger.error("PAY_GET_ORDER", errCode + ":" + errMsg);
                // This failure kind reports to the game but does not save the cache again.
                listener.onFailed(IMSListener.PAY, errCode, errMsg);
            }
        });

    }

    /**
     * 上报区服与角色信息
     *
     * @param serverID   区服ID
     * @param serverName 区服名字
     * @param username   角色名成
     */
    public void updateUserInfo(String serverID, String serverName, String username, boolean isModify) {
        // Empty or null values fall back to "S1", "Server1" and the login username. The report
        // below still sends the raw serverID and serverName.
        if (serverID != null && !serverID.isEmpty()) {
            SdkConfig.serverId = serverID;
        } else {
            SdkConfig.serverId = "S1";
        }
        if (serverName != null && !serverName.isEmpty()) {
            SdkConfig.serverName = serverName;
        } else {
            SdkConfig.serverName = "Server1";
        }
        if (username != null && !username.isEmpty()) {
            // openFeedback sends it as role.
            SdkConfig.roleName = username;
        } else {
            SdkConfig.roleName = SdkConfig.username;
        }
        // isModify is sent as "1" or "0".
        AccountRequests.reportServerEntry(SdkConfig.username, serverID, serverName, isModify ? "1" : "0");

        // Starts the message/ban poll one second later. Each poll then reschedules itself.
        taskHandler.sendEmptyMessageDelayed(RED_POINT_HANDLE_WHAT, 1_000L);
    }

    /**
     * 打开客服反馈页
     *
     * @param context
     */
    public static void openFeedback(Context context) {
        // An empty customer service URL only shows a warning toast.
        if (!HostConfig.customerService.equals("")) {
            // The token is read from prefs through mContext, not through the given context.
            String token = PrefsStore.getInstance(mContext).getString("token");
            Intent intent = new Intent(context, MSActivity.class);

            // csCtrl "0" opens V 102 with app id, raw token and device type. Any other value opens
            // V 1021 with app name, server, role, uid and username, all URL-encoded except uid.
            if ("0".equals(SdkConstants.csCtrl)) {
                intent.putExtra("V", 102);
                intent.putExtra("R", HostConfig.customerService + "?app_id=" + SdkConfig.appId + "&token=" + token + "&device_type=0");
            } else {
                intent.putExtra("V", 1021);
                intent.putExtra("R", HostConfig.customerService + "?app_id=" + SdkConfig.appId + "&app_name=" + Uri.encode(AppInfo.getAppName(context)) + "&sname=" + Uri.encode(SdkConfig.serverName) + "&role=" + Uri.encode(SdkConfig.roleName) + "&uid=" + SdkConfig.uuid + "&username=" + Uri.encode(SdkConfig.username));
            }

            // NEW_TASK lets a non-Activity context start the page.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // The toast uses mContext, so this branch needs MFInit to have run first.
            Toast.makeText(mContext, ResourceLookup.getStringRes("warn_notice", context), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 使用 Play 应用内评价, 未获取到评价信息时跳转商店
     */
    public static void evaluateByCore(Context context) {
        // Uses the ReviewInfo cached by showEvaluationDialog. Only the completion is logged;
        // whether a review was left is not reported.
        if (reviewInfo != null) {
            ReviewManagerFactory.create(context).launchReviewFlow((Activity) context, reviewInfo)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Logger.info("Evaluate", "complete");
                        }
                    });
        } else {
            // An empty package name makes evaluateByStore use this app's package.
            evaluateByStore(context, "");
        }
    }

    /**
     * 跳转商店评价页, 没有 Play 商店时使用网页
     *
     * @param packageName 为空时使用当前应用包名
     */
    public static void evaluateByStore(Context context, String packageName) {
        // assessCtrl "0" disables store evaluation completely, so the call does nothing.
        if (SdkConstants.assessCtrl.equals("0")) {
            return;
        }
        try {
            // Sent only to the Play Store package. If that app is missing, startActivity throws
            // and the catch opens the web page instead.
            Uri uri = Uri.parse("market://details?id=" + (packageName != null && !packageName.isEmpty() ? packageName : context.getPackageName()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("OPEN MARKET", e.getMessage());
            // Any exception from the market intent, not only a missing Play Store, leads to the
            // web fallback.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                    + (packageName == null || packageName.isEmpty() ? context.getPackageName() : packageName));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /***
     * 评论
     * @param context
     * @param back
     */
    public void showEvaluationDialog(final Context context, String title, String subtitle, String content, String buttonText, final OnEvaluationDialogClickListener back) {
        // A null appId means MFInit never ran.
        if (null == SdkConfig.appId) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(SdkConfig.uuid)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }

        // With evaluation switched off, the game gets onUnopened and no dialog appears.
        if (SdkConstants.assessCtrl.equals("0")) {
            back.onUnopened();
        } else {
            EvaluationDialog mBottomDialog = new EvaluationDialog(context, title, subtitle, content, buttonText, back);
            mBottomDialog.show();
            // Fetched while the dialog shows, for evaluateByCore's in-app review.
            ReviewManagerFactory.create(context).requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        reviewInfo = task.getResult();
                    }
                }
            });
        }
    }

    /**
     * 初始化App
     */
    public void AppInit(Context context, String currency) {
        // AppSetup runs before Firebase, FCM and the HTTP client are set up.
        AppSetup.init(context);

        FirebaseApp.initializeApp(context);
        // Asks FCM for a push token right after Firebase is initialized, since it depends on that.
        FcmPush.getToken(context);

        // Start AppsFlyer
        if (SdkConfig.statisticsEnabled) {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, context);
            // The Android id is attached to AppsFlyer data before tracking starts.
            AppsFlyerLib.getInstance().setAndroidIdData(DeviceUtil.getAndroidId(context));
            AppsFlyerLib.getInstance().start(context);
            // Firebase Analytics
            Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        // Get Facebook App ID
        String app_id = DeviceUtil.getMetaData(context, "com.facebook.sdk.ApplicationId");
        // The Facebook application id from the manifest metadata.
        SdkConfig.facebookAppId = app_id;
        // Logs the id fetched just above.
        Logger.error("MSSDK", "fb_id:" + app_id);
        // Get Currency
        SdkConstants.currency = currency;

        // Configures the shared HTTP client with 10-second connect and read timeouts, up to 3
        // retries and an SDKVersion header. Both interceptors are added but created disabled.
        RequestFactory.init(HttpConfigBuilder.with(context)
                .connectTimeout(10000)
                .readTimeout(10000)
                .addInterceptor(new ParamInterceptor(context).setEnabled(false))
                .addInterceptor(new SignInterceptor(context).setEnabled(false))
                .addHeader("SDKVersion", SdkConfig.sdkVersion)
                .retryCount(3).build());
    }


    /**
     * 調起支付頁面 Amazon支付
     *
     * @param uid
     * @param productCode
     * @param extra
     */
    public void AmazonPay(final Context context, String uid, final String productCode, String extra) {
        // Creates the server order with the uid passed in, not necessarily SdkConfig.uuid.
        String token = PrefsStore.getInstance(context).getString("token");
        AccountRequests.createOrder(uid, productCode, token, extra, new ResponseCallback<OrderResult>() {
            @Override
            public void onSuccess(OrderResult orderResult) {
                //跳转Amazon支付页面
                AmazonBilling amazonBilling = new AmazonBilling();
                // Billing starts on mContext, not on the context passed in.
                amazonBilling.startBilling(mContext, orderResult.order_id);
                // Saved after billing starts, under the current order id.
                ProductIds.currentOrderId = orderResult.order_id;
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // Only the failure callback is overridden here.
                listener.onFailed(IMSListener.PAY, errCode, errMsg);
            }
        });
    }

    /**
     * oneStore支付
     *
     * @param context
     * @param productId
     * @param price
     * @param extra
     */
    public void oneStorePay(final Context context, final String productId, final String price, final String extra) {
        // The OneStore order request sends product, token and extra but no uuid.
        final String token = PrefsStore.getInstance(context).getString("token");
        PaymentApi.createOneStoreOrder(productId, token, extra, new ResponseCallback<OrderResult>() {
            @Override
            public void onFailed(int errCode, String errMsg) {
                Logger.error("SDK-GET ORDER", errCode + ": " + errMsg);
                listener.onFailed(IMSListener.PAY, errCode, errMsg);
            }

            @Override
            public void onSuccess(OrderResult orderResult) {
                // The server order id travels as "extraData", next to sku, price and extInfo.
                Intent intent = new Intent(context, OneStorePay.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("sku", productId);
                intent.putExtra("extraData", orderResult.order_id);
                intent.putExtra("price", price);
                intent.putExtra("extInfo", extra);
                context.startActivity(intent);
            }
        });

    }

    /**
     * samSungPay支付
     *
     * @param context
     * @param productId
     * @param price
     * @param extra
     */
    public void samSungPay(final Context context, final String productId, final String price, final String extra) {
        String token = PrefsStore.getInstance(context).getString("token");
        // Samsung uses the general createOrder with the logged-in uuid.
        AccountRequests.createOrder(SdkConfig.uuid, productId, token, extra, new ResponseCallback<OrderResult>() {
            @Override
            public void onFailed(int errCode, String errMsg) {
                Logger.error("SDK-GET ORDER", errCode + ": " + errMsg);
                listener.onFailed(IMSListener.PAY, errCode, errMsg);
            }

            @Override
            public void onSuccess(OrderResult orderResult) {
                Intent intent = new Intent(context, SamSungPayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("sku", productId);

                // As with OneStore, the server order id goes to the pay activity as "extraData".
                intent.putExtra("extraData", orderResult.order_id);
                intent.putExtra("price", price);
                intent.putExtra("extInfo", extra);
                context.startActivity(intent);
            }
        });

    }

    /**
     * 导航栏隐藏
     */
    public void hideNav(Context context) {
        // Does nothing unless setIsNeedHideNav turned the option on.
        if (!SdkConfig.hideNavEnabled) return;
        try {
            // 沉浸式全屏的 SystemUiVisibility 标志
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;

            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (Exception ignore) {

        }
    }

    /**
     * 开启群页
     *
     * @param context
     * @param type    社交平台 登陆类型
     */
    public void openGroupPage(Context context, LoginType type) {
        // Builds one VIEW intent. The page URL comes from manifest meta-data, so the app must
        // declare the matching keys.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        switch (type) {
            case facebook:
                List<String> packageList = new ArrayList<>(1);
                packageList.add("com.facebook.katana");
                // With the Facebook app installed, the page opens in the app through PAGE_ID;
                // otherwise PAGE_URL opens in a browser.
                if (DeviceUtil.isAppInstalled(context, packageList)) {
                    //有fb
                    intent.setData(Uri.parse("fb://page/" + DeviceUtil.getMetaData(context, "com.facebook.PAGE_ID")));//打开fb的页面
                } else {
                    //没有fb  就用fb网页上面 打开粉丝专页
                    intent.setData(Uri.parse(DeviceUtil.getMetaData(context, "com.facebook.PAGE_URL")));
                }
                break;

            case discord:
                // Discord has only a web page URL and no app check.
                intent.setData(Uri.parse(DeviceUtil.getMetaData(context, "com.discord.PAGE_URL")));
                break;

            // Other login types leave the intent without data before it is started.
            default:
                break;
        }

        // Started without NEW_TASK, so the context must be an Activity.
        context.startActivity(intent);
    }

    /**
     * 跳转 Facebook 粉丝页
     *
     * @param context
     * @param showUrl 跳转的粉丝页地址
     */
    public void RequestOpenFaceBook(Context context, String showUrl) {
        // 未安装 facebook 时用网页打开
        PackageManager pm = context.getPackageManager();
        // Without the Facebook app installed (NameNotFoundException) or with it disabled, showUrl
        // opens as a plain web link.
        Uri uri = Uri.parse(showUrl);
        Intent intent = null;
        try {
            intent = new Intent(Intent.ACTION_VIEW);
            // Throws NameNotFoundException when the Facebook app is absent. The catch below then
            // opens the original URL.
            ApplicationInfo aInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            boolean enabled = aInfo.enabled;
            if (enabled) {
                // showUrl is appended without encoding.
                uri = Uri.parse("fb://facewebmodal/f?href=" + showUrl);
            }
            intent.setData(uri);
            context.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            intent.setData(uri);
            context.startActivity(intent);

        }
    }

    /**
     * 激活游戏中心
     */
    public void openUserCenter() {
        // The bound service takes priority. floatManager is used only when no service is
        // connected, and both require loggedIn.
        if (floatService != null && SdkConfig.loggedIn) {
            floatService.openUserCenter();
        } else {
            if (floatManager != null && SdkConfig.loggedIn) {
                floatManager.openUserCenter();
            }
        }
    }

    /**
     * 展示客服中心
     */
    public void openFs(Context context) {
        // Same priority and login rule as openUserCenter.
        if (floatService != null && SdkConfig.loggedIn) {
            floatService.openFs();
        } else {
            if (floatManager != null && SdkConfig.loggedIn) {
                floatManager.openFs();
            }
        }
    }


    /**
     * 隐藏悬浮窗
     */
    public void hideFloat() {
        // Hides whichever float objects exist, then cancels the pending poll, so polling stops
        // while the float is hidden.
        if (floatService != null) {
            floatService.hideFloat();
        }
        if (floatManager != null) {
            floatManager.hide();
        }
        if (taskHandler != null) {
            taskHandler.removeMessages(RED_POINT_HANDLE_WHAT);
        }
    }

    /**
     * 展示悬浮窗
     */
    public void showFloat() {
        // The service and the manager are checked on their own. Each shows only after login.
        if (floatService != null && SdkConfig.loggedIn) {
            Logger.error("MSSDK", "show");
            floatService.showFloat();
        }

        if (floatManager != null && SdkConfig.loggedIn) {
            floatManager.show();
        }
    }

    public void tryLogin(final Context context) {
        try {
            // Registers or logs in by device id, then stores the returned token and reuses
            // AutoLogin to sign the result and report LOGIN.
            AccountRequests.requestDeviceLogin(DeviceUtil.getDeviceId(context), new ResponseCallback<LoginResult2>() {
                @Override
                public void onFailed(int errCode, String errMsg) {
                    LoginFail(errCode, errMsg);
                }

                @Override
                public void onSuccess(LoginResult2 loginResult) {
                    // The username is stored with a fixed password string.
                    CredentialStore.save(context, loginResult.username, "TRY_LOGIN_PASSWORD");
                    // Appending "" turns a null token into the string "null", which AutoLogin then
                    // sends.
                    PrefsStore.getInstance(context).putString("token", loginResult.token + "");
                    // isNew equal to 1 marks a new account and logs a registration event.
                    if (loginResult.isNew == 1) {
                        Analytics.getInstance().logCompleteRegistration(context);
                    }
                    // The empty onError means a failed auto login reports only through LoginFail,
                    // with no login screen.
                    AutoLogin(context, new IAutoLoginListener() {
                        @Override
                        public void onError() {

                        }
                    });
                    if (MSSdk.dialog.isShowing()) {
                        MSSdk.dialog.dismiss();
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }

    private static void initPayChannel() {
        // The Google BillingManager is always queried, whatever the channel. Its results come back
        // through purchaseListener.
        BillingManager.getInstance((Activity) mContext)
                .setCallback(purchaseListener)
                .queryPurchases();

        Logger.info("MSSDK", SdkConfig.publisherChannel.string());
        // OneStore and Samsung additionally query their own purchases.
        if (SdkConfig.publisherChannel == MSPublisherChannel.onestore) {
            OneStoreBilling.getInstance((Activity) mContext).queryPurchases();
        } else if (SdkConfig.publisherChannel == MSPublisherChannel.samsung) {
            SamSungPayManager.getInstance((Activity) mContext).queryOwnedProducts();
        }
    }

    /**
     * Shared Google Play billing callback. initPayChannel and onResume attach it.
     */
    private static BillingManager.BillingCallback purchaseListener = new BillingManager.BillingCallback() {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onError(int responseCode, String errorMsg) {
            // Billing errors reach the game as PAY failures with the store response code.
            mfContext.listener.onFailed(IMSListener.PAY, responseCode, errorMsg);
        }

        @Override
        public void onConsumeFinished(String purchaseToken, int responseCode, String productId) {
            // Only a consume result of OK counts as paid: tag 3 success with the product id.
            // Otherwise tag 3 fails with the purchase token.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                mfContext.listener.onSuccess(IMSListener.PAY, "PaySuccess: " + productId);
            } else {
                mfContext.listener.onFailed(IMSListener.PAY, responseCode, "PurchaseToken:" + purchaseToken);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase becomes its own message, and the game's onPurchasesUpdate runs once
            // per purchase on messageHandler's thread.
            for (Purchase purchase : purchases) {
                mfContext.listener.onPurchasesUpdate(purchase);
            }
        }

        @Override
        public void onVerifySuccess(String orderId) {
            // A verified purchase reports PAY success with the order id as the data.
            mfContext.listener.onSuccess(IMSListener.PAY, orderId);
        }
    };

    /**
     * 开启统计
     */
    public void setStatistics(boolean enabled) {
        // Read only by AppInit.
        SdkConfig.statisticsEnabled = true;
    }

    /**
     * 设置服务器环境
     *
     * @param hostType
     */
    public void setEnv(HostType hostType) {
        // Chooses the server environment used by HostConfig's URLs.
        HostConfig.setHostType(hostType);
    }


    public void MOLPay(Context context, String info) {
        // Needs MFInit and a logged-in uuid, like OpenPayCenter.
        if (mContext == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(SdkConfig.uuid)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }

        dialog = SdkDialog.getInstance(context);
        // Unlike OpenPayCenter, the shared dialog is only checked here and not replaced.
        if (dialog.isShowing()) return;

        String token = PrefsStore.getInstance(context).getString("token");
        Map<String, String> infoMap = new HashMap<>();

        // There is no order id or product id. The signed map holds six fields, matching the URL
        // below.
        infoMap.put("app_id", SdkConfig.appId);
        infoMap.put("uuid", SdkConfig.uuid);
        infoMap.put("tag", "1");
        infoMap.put("token", token);
        infoMap.put("extInfo", info);
        infoMap.put("device_type", SdkConfig.deviceType);


        String signature = Crypto.sign(infoMap);
        String molPayUrl = HostConfig.getMolPayUrl();
        // Only token and extInfo are URL-encoded.
        String targetUrl = molPayUrl
                + "?app_id=" + SdkConfig.appId
                + "&uuid=" + SdkConfig.uuid
                + "&tag=1"
                + "&token=" + Uri.encode(token)
                + "&extInfo=" + Uri.encode(info)
                + "&device_type=" + SdkConfig.deviceType
                + "&signature=" + signature;
        Logger.error("MSSDK", molPayUrl);
        Intent intent = new Intent(context, MSActivity.class);
        // V 104 with an empty product in P and the info in E.
        intent.putExtra("V", 104);
        intent.putExtra("R", targetUrl);
        intent.putExtra("P", "");
        intent.putExtra("E", info);
        context.startActivity(intent);
    }


    /**
     * 强制更新提示
     *
     * @param context
     */
    public void ForceUpdate(final Context context) {
        // Shows the update notice full screen in the shared SDK dialog, centred, with 10 px side
        // padding.
        SdkDialog updateDialog = SdkDialog.getInstance(context);
        // The NoticeView is built on mContext but gets the dialog so it can control it.
        NoticeView noticeView = new NoticeView(mContext, updateDialog);
        updateDialog.showView(noticeView);

        Window dialogWindow = updateDialog.getWindow();
        assert dialogWindow != null;
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogWindow.getDecorView().setPadding(10, 0, 10, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }

    // 必须在 Main Activity 的 onCreate 中设置 Context
    public void onCreate(Context context) {
        // Replaces the stored context. Later Activity casts use this value.
        mContext = context;
    }

    // 在 Main Activity 的 onResume 中调用
    public void onResume(Context context) {
        // Shows the float again if the user is logged in.
        showFloat();

        // Polling restarts only while initialized and logged in.
        if (mContext != null && SdkConfig.loggedIn) {
            if (taskHandler == null)
                taskHandler = new TaskHandler(this);

            taskHandler.removeMessages(MSSdk.RED_POINT_HANDLE_WHAT);
            // The first poll after a resume comes after 60 seconds. Later polls use the random 300
            // to 599 second interval.
            taskHandler.sendEmptyMessageDelayed(MSSdk.RED_POINT_HANDLE_WHAT, 60_000L);
            // Reattaches purchaseListener to an existing BillingManager without creating a new
            // one.
            if (BillingManager.getCachedInstance() != null) {
                BillingManager.getCachedInstance().setCallback(purchaseListener);
            }
        }
    }

    // 在 Main Activity 的 onPause 中调用
    public void onPause(Context context) {
        // Hiding the float also stops polling until onResume.
        hideFloat();
    }

    /**
     * 是否隐藏导航栏
     */
    @Deprecated
    public void setIsNeedHideNav(boolean result) {
        // Read by hideNav and by messageHandler after each success or failure.
        SdkConfig.hideNavEnabled = result;
    }

    // 在 Main Activity 的 onDestroy 中调用
    public void onDestroy(Context context) {
        // Only the reference is dropped here; the dialog is not dismissed.
        mProgressDialog = null;
        try {
            context.stopService(new Intent(context, FloatViewService.class));
            // In single-activity mode the service was never bound, so unbindService throws
            // IllegalArgumentException. The empty catch absorbs it.
            context.unbindService(serviceConnection);
        } catch (Exception e) {
        }
        // Disconnects OneStore only if an instance already exists, without creating one.
        if (OneStoreBilling.peekInstance() != null) {
            OneStoreBilling.peekInstance().disconnect();
        }
    }

    /**
     * Runs on the looper of the thread that created the SDK instance. Each arg2 branch forwards
     * one result to the game's listener.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg2 == 0) {
                int what = msg.what;
                String message = (String) msg.obj;
                // The loading dialog closes on every success before the game is told.
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }


                // Login result: showFloat, openUserCenter, openFs and onResume polling all check
                // loggedIn.
                if (what == IMSListener.LOGIN) {
                    SdkConfig.loggedIn = true;
                    showFloat();
                    // Reads uuid and username from the login JSON. A body without JSON here makes
                    // parsing throw.
                    Map<String, Object> info = JSON.parseObject(message);
                    SdkConfig.uuid = (String) info.get("uuid");
                    SdkConfig.username = (String) info.get("username");

                    // The uuid is used as the user id for AppsFlyer and Facebook events.
                    AppsFlyerLib.getInstance().setCustomerUserId(SdkConfig.uuid);
                    AppEventsLogger.setUserID(SdkConfig.uuid);
                    Analytics.getInstance().logLogin();
                }

                if (what == IMSListener.LOGOUT) {
                    SdkConfig.loggedIn = false;
                    // Also stops polling.
                    hideFloat();
                }

                // Forwarded after the state changes, so the game already sees loggedIn and uuid
                // set.
                listener.onSuccess(what, message);

                // Hides the navigation bar again after SDK screens, when that option is on.
                if (SdkConfig.hideNavEnabled)
                    hideNav(mContext);

            } else if (msg.arg2 == -1) {
                int what = msg.what;
                int errCode = msg.arg1;
                String errMsg = (String) msg.obj;

                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                // Failures get the same dialog handling but change no login state.
                listener.onFailed(what, errCode, errMsg);

                if (SdkConfig.hideNavEnabled)
                    hideNav(mContext);

            } else if (msg.arg2 == -2) {
                // 離開SDK頁面
                int what = msg.what;
                String data = (String) msg.obj;
                // Quit messages leave the loading dialog alone.
                listener.onQuit(what, data);
            } else if (msg.arg2 == 2) {
                // Logs the first sku, then forwards the Purchase object unchanged.
                Logger.debug("HandleMessage:", "PURCHASES_UPDATE" + ((Purchase) msg.obj).getSkus().get(0));
                listener.onPurchasesUpdate((Purchase) msg.obj);
            }
        }
    };

    /**
     * Result callback for price queries: a map from product id to formatted price, or an error.
     */
    public interface OnSkuPriceInfoCallback {
        void onSuccess(Map<String, String> skuList);

        /**
         * Receives the billing debug message wrapped in a Throwable.
         */
        void onField(Throwable e);
    }

    /**
     * Looks up formatted one-time prices for in-app products through BillingManager.
     */
    public void getManageSkuPriceInfo(Context context, ArrayList<String> manageSkuList, OnSkuPriceInfoCallback callback) {
        BillingManager billingManager = BillingManager.getInstance((Activity) context);

        billingManager.queryProductDetails("inapp", manageSkuList, new ProductDetailsResponseListener() {

            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Map<String, String> skuList = new HashMap<>();

                    if (list != null) {
                        for (ProductDetails details : list) {
                            // requireNonNull throws for a product without a one-time offer, so the
                            // whole query then fails inside the listener.
                            skuList.put(details.getProductId(), Objects.requireNonNull(details.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                        }

                        // With an OK response and a null list, neither callback method is called.
                        callback.onSuccess(skuList);
                    }
                } else {
                    // Any response code other than OK is reported through onField.
                    callback.onField(new Throwable(billingResult.getDebugMessage()));
                }
            }
        });
    }

    public int getFbIconResId() {
        // Returns 0 until setResId is called.
        return fbIconResId;
    }

    public int getVisiterIconResId() {
        // Returns 0 until setResId is called.
        return visiterIconResId;
    }

    public void setResId(int fbIconResId, int visiterIconResId) {
        // Both ids are replaced together. There is no setter for just one of them.
        this.fbIconResId = fbIconResId;
        this.visiterIconResId = visiterIconResId;
    }
}
