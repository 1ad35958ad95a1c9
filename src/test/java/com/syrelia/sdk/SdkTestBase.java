/*
 * Base for Robolectric tests that run MSSdk against SdkServer with a plain Activity as host.
 * resetSdk runs before every test: it empties the server and each library's test hooks, nulls the
 * SDK singletons by reflection and restores SdkConfig and SdkConstants defaults, so no test sees
 * another's state. Callbacks reach the game listener, which appends one string per call to events.
 * Tests wait on that list with waitFor and awaitEvent, which pump the main looper because SDK
 * answers are posted there.
 */
package com.syrelia.sdk;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.gaa.sdk.iap.PurchaseClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrelia.sdk.enums.HostType;
import com.syrelia.sdk.enums.MSPublisherChannel;
import com.syrelia.sdk.listener.IMSListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import analytics.Analytics;
import config.HostConfig;
import http.HttpConfigBuilder;
import http.RequestFactory;
import iap.PayHelper;
import model.SdkConstants;
import sdk.api.SdkConfig;
import server.SdkServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the SDK as a game does, against the server stand-in: a fresh SDK, stand-in and server
 * state per test, a game Activity as host, and a game listener that records every callback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Activity activity;
    /** Every callback the game heard, as "success 1 success", "failed 2 204 msg", "quit 7 ...". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * onPurchasesUpdate records only the first product id of a purchase.
     */
    protected final IMSListener game = new IMSListener() {
        @Override
        public void onSuccess(int tag, String data) {
            events.add("success " + tag + " " + data);
        }

        @Override
        public void onFailed(int tag, int code, String message) {
            events.add("failed " + tag + " " + code + " " + message);
        }

        @Override
        public void onQuit(int tag, String data) {
            events.add("quit " + tag + " " + data);
        }

        @Override
        public void onPurchasesUpdate(Purchase purchase) {
            events.add("purchase " + purchase.getProducts().get(0));
        }
    };

    @Before
    public void resetSdk() throws Exception {
        SdkServer.start();
        SdkServer.reset();
        BillingClient.clearTest();
        PurchaseClient.clearTest();
        PayHelper.clearTest();
        PurchasingService.clearTest();
        LoginManager.clearTestAccount();
        GoogleSignIn.clearTestAccount();
        AppsFlyerLib.getInstance().clear();
        AppEventsLogger.clear();
        FirebaseAnalytics.clearLoggedEvents();
        ReviewManager.clearLaunches();
        FacebookSdk.reset();
        RequestFactory.init(HttpConfigBuilder.with(null).build());
        Analytics.firebaseAnalytics = null;
        ReflectionHelpers.setStaticField(MSSdk.class, "reviewInfo", null);
        // Every field whose name ends in "nstance" in these classes is set to null so no singleton
        // carries over; such a field must be static and non-final, or set throws.
        for (String name : new String[]{"com.syrelia.sdk.MSSdk", "com.syrelia.sdk.floatview.FloatManager",
                "com.syrelia.sdk.google.BillingManager", "com.syrelia.sdk.onestore.OneStoreBilling",
                "com.syrelia.sdk.samsung.SamSungPayManager", "com.syrelia.sdk.view.SdkDialog", "net.RequestManager"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (field.getName().endsWith("nstance")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        MSSdk.mContext = null;
        SdkConfig.appId = null;
        // An empty uuid with loggedIn false means no user; publisherChannel google makes Google
        // Play the store unless a test changes it.
        SdkConfig.uuid = "";
        SdkConfig.username = "";
        SdkConfig.deviceType = "0";
        SdkConfig.loggedIn = false;
        SdkConfig.singleActivity = true;
        SdkConfig.hideNavEnabled = true;
        SdkConfig.noticeEnabled = true;
        SdkConfig.publisherChannel = MSPublisherChannel.google;
        SdkConfig.prefsStore = null;
        SdkConstants.noticeContent = "";
        SdkConstants.noticeUrl = "";
        SdkConstants.noticeForce = "";
        SdkConstants.assessCtrl = "";
        SdkConstants.csCtrl = "0";
        HostConfig.setHostType(HostType.pro_hk);
        // The host Activity is built after the resets, so it starts from the fresh state.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the SDK as a game does and waits for the init result. */
    protected void init() {
        // Waits for any tag-1 event, success or failure: "\\w+ 1 .*" matches both "success 1
        // success" and "failed 1 203 app disabled".
        MSSdk.getInstance().MFInit(activity, SdkServer.appId(), SdkServer.appKey(SdkServer.appId()), game);
        waitFor(() -> events.stream().anyMatch(e -> e.matches("\\w+ 1 .*")));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) {
        // Idles the main looper before each check so posted callbacks run, and sleeps 10 ms
        // between checks so worker threads can progress; a condition still false after ten seconds
        // fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        boolean met;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
            if (met || System.currentTimeMillis() > end) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", met);
    }

    /** Waits until the game heard this many callbacks and returns the last one. */
    protected String awaitEvent(int count) {
        // count is 1-based: awaitEvent(3) waits for three events and returns events.get(2).
        waitFor(() -> events.size() >= count);
        return events.get(count - 1);
    }
}
