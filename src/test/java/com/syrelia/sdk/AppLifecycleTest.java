/*
 * Checks how MSSdk behaves through a game's start-up and lifecycle calls. This covers AppInit's
 * setup of analytics, currency, the "fcm_token" value and request headers; the debug log switch;
 * the host environment; and the publisher channel. It also covers how onResume, onPause and
 * onDestroy start and stop the messages poll, the float and the stores. SDK state is static and
 * outlives a test, so @Before resets the Facebook id, the currency, the debug log and the start-up
 * hosts. Most tests call start() and login(), then count requests on SdkServer or read the events
 * each analytics library recorded.
 */
package com.syrelia.sdk;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrelia.sdk.enums.HostType;
import com.syrelia.sdk.enums.MSPublisherChannel;
import com.syrelia.sdk.floatview.FloatManager;
import com.syrelia.sdk.floatwindow.FloatView;
import com.syrelia.sdk.floatwindow.FloatViewService;
import com.syrelia.sdk.google.BillingManager;
import com.syrelia.sdk.onestore.OneStoreBilling;
import com.syrelia.sdk.onestore.OneStorePay;
import com.syrelia.sdk.view.MSActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import config.HostConfig;
import config.SdkInitializer;
import model.SdkConstants;
import net.RequestManager;
import sdk.api.SdkConfig;
import server.SdkServer;
import util.PrefsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: AppInit, analytics, the settings calls and the lifecycle calls, as a game makes them. */
public class AppLifecycleTest extends SdkTestBase {

    @Before
    public void resetAppState() {
        SdkConfig.facebookAppId = "";
        SdkConstants.currency = null;
        sdk().setDebugLog(false);
        freshInitializerHosts();
    }

    @Test
    public void appInitSetsUpAnalyticsFacebookIdCurrencyTokenAndHttp() {
        // Robolectric's package manager lets the test add the Facebook application id to the app's
        // manifest meta-data before AppInit reads it.
        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        app.metaData = new Bundle();
        app.metaData.putString("com.facebook.sdk.ApplicationId", "fb4455");
        start("KRW");
        assertTrue(AppsFlyerLib.getInstance().isStarted());
        assertEquals("fb4455", SdkConfig.facebookAppId);
        assertEquals("KRW", SdkConstants.currency);
        // AppInit must have saved a non-empty token under "fcm_token", and the order id request
        // after login must carry it unchanged.
        String fcm = PrefsStore.getInstance(activity).getString("fcm_token");
        login();
        assertEquals(fcm, SdkServer.requests("/rest/v2/order/id").get(0).get("fcm_token"));
        assertTrue(fcm.length() > 0);
        // Each of the three requests must carry the SDKVersion header exactly once, with the value
        // of SdkConfig.sdkVersion.
        for (String path : new String[]{"/rest/v2/init", "/api/v1/stats/init", "/rest/v2/order/id"}) {
            assertEquals(path, Collections.singletonList(SdkConfig.sdkVersion), SdkServer.headers(path, "SDKVersion"));
        }
    }

    @Test
    public void analyticsSendOnceOrEveryTimeAsTheEventRequires() {
        start("USD");
        // Two ActiveApp calls with the same value store it under "ActiveApp" and send no analytics
        // event.
        sdk().ActiveApp(activity, "1");
        sdk().ActiveApp(activity, "1");
        assertEquals("1", PrefsStore.get(activity).getAsString("ActiveApp"));
        assertEquals("[]", sent());
        // Opens the login screen and taps sign_up twice; the expected lists show OpenSdkLogin and
        // ClickSdkRegist once each, so those events are sent only the first time.
        for (int i = 0; i < 2; i++) {
            sdk().Login(activity);
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            MSActivity screen = Robolectric.buildActivity(MSActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            screen.findViewById(id("sign_up")).performClick();
        }
        // level_up appears twice in every list, so a custom event is sent on each call.
        sdk().LogEvent(activity, "level_up");
        sdk().LogEvent(activity, "level_up");
        // The guest login and the token login after it add the registration and login events,
        // which each library names differently.
        sdk().Login3(activity);
        waitFor(() -> events.size() == 2);
        sdk().Login(activity);
        waitFor(() -> events.size() == 3);
        assertEquals("[OpenSdkLogin, ClickSdkRegist, level_up, level_up, af_complete_registration, af_login, af_login]"
                + "[OpenSdkLogin, ClickSdkRegist, level_up, level_up, fb_mobile_complete_registration, Login, Login]"
                + "[OpenSdkLogin, ClickSdkRegist, level_up, level_up, sign_up, login, login]", sent());
    }

    @Test
    public void debugLogTurnsTheLogsOnAndOff() {
        sdk().setDebugLog(true);
        start("USD");
        // With the log switched on before AppInit, Facebook's debug mode and app events logging
        // are on. The SDK also logs under INIT, and logs each request under MSSDK with its method
        // and URL.
        assertTrue(FacebookSdk.isDebugEnabled());
        assertTrue(FacebookSdk.getLoggingBehaviors().contains(LoggingBehavior.APP_EVENTS));
        assertTrue(logged("INIT", ""));
        assertTrue(logged("MSSDK", "POST https://api.region-a.example/rest/v2/init -> "));
        ShadowLog.clear();
        sdk().setDebugLog(false);
        // Logs and events are cleared, so the checks below see only what the second init produces.
        events.clear();
        init();
        assertFalse(FacebookSdk.isDebugEnabled());
        assertFalse(logged("INIT", ""));
        assertFalse(logged("MSSDK", "POST "));
    }

    @Test
    public void envProVgSendsTheRequestsToRegionB() {
        sdk().setEnv(HostType.pro_vg);
        // @Before filled the start-up host list from the previous environment, so it is refilled
        // after setEnv.
        freshInitializerHosts();
        start("USD");
        login();
        // Each request's Host header shows a region-b host; the statistics request goes to the
        // events host.
        assertEquals("[api.region-b.example]", SdkServer.headers("/rest/v2/init", "Host").toString());
        assertEquals("[events.region-b.example]", SdkServer.headers("/api/v1/stats/init", "Host").toString());
        assertEquals("[api.region-b.example]", SdkServer.headers("/rest/v2/order/id", "Host").toString());
    }

    @Test
    public void channelAndSingleActivityChooseTheStoreAndTheFloat() {
        // With the onestore channel and the float in a service, start() must launch
        // FloatViewService and create no FloatManager, and the pay centre must open OneStorePay.
        serviceMode();
        sdk().setChannel(MSPublisherChannel.onestore);
        start("USD");
        assertEquals(FloatViewService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNull(FloatManager.getInstance());
        login();
        sdk().OpenPayCenter(activity, "gem", "1.99", 1, "ext");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OneStorePay.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lifecycleSchedulesAndCancelsThePollAndReleasesFloatAndStore() {
        serviceMode();
        sdk().setChannel(MSPublisherChannel.onestore);
        start("USD");
        sdk().onResume(activity);
        // onResume before any login schedules no poll, even across 61 s.
        assertEquals(0, pollsAfter(61));
        login();
        FloatView floatView = floatView();
        assertEquals(View.VISIBLE, floatView.getVisibility());
        // a pay bridge left the Google billing callback behind; resuming the game re-attaches it
        BillingClient.setTestProduct("gem", "$1.99", false);
        // Clearing the callback here means the later purchase result can reach events only through
        // what onResume attaches.
        BillingManager.getInstance(activity).setCallback(null);
        sdk().onResume(activity);
        BillingManager.getInstance(activity).startPurchase("gem");
        waitFor(() -> events.contains("failed 3 1 User canceled the purchase flow"));
        // Counting from the last idle, the poll falls due at 60 s: none after 59 s, and one after
        // one second more.
        assertEquals(0, pollsAfter(59));
        assertEquals(1, pollsAfter(1));
        waitFor(() -> OneStoreBilling.peekInstance() != null);
        // onPause after a resume cancels the poll, so 61 s pass with no new request, and it hides
        // the float.
        sdk().onResume(activity);
        sdk().onPause(activity);
        assertEquals(1, pollsAfter(61));
        assertEquals(View.GONE, floatView.getVisibility());
        OneStoreBilling store = OneStoreBilling.peekInstance();
        // onDestroy must stop FloatViewService, unbind its connection and drop the OneStore
        // instance, so getInstance builds a new one.
        sdk().onDestroy(activity);
        assertEquals(FloatViewService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertNotSame(store, OneStoreBilling.getInstance(activity));
    }

    private static MSSdk sdk() {
        return MSSdk.getInstance();
    }

    /** AppInit and MFInit as a game makes them, waiting for the init result. */
    private void start(String currency) {
        sdk().AppInit(activity, currency);
        init();
    }

    /** Token login of a new account, waiting for the login result. */
    private void login() {
        PrefsStore.getInstance(activity).putString("token", SdkServer.addAccount("ann", "secret1", "ann@example.org"));
        sdk().Login(activity);
        // Waits for any login success rather than for a set event index, because events may
        // already hold other results.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("success 2 ")));
    }

    /** The float in its own service (setSingleActivity(false)), bound as the system would. */
    private void serviceMode() {
        sdk().onCreate(activity);
        sdk().setSingleActivity(false);
        // Registers the binder of a set-up FloatViewService, so the SDK's bindService call for
        // that component is answered with it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, FloatViewService.class), Robolectric.setupService(FloatViewService.class).onBind(null));
    }

    private FloatView floatView() {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // Takes the last FloatView added to the window manager; get() throws if there is none.
        return (FloatView) windows.getViews().stream().filter(v -> v instanceof FloatView).reduce((a, b) -> b).get();
    }

    /** Lets this many seconds pass and the requests they start finish; gives the polls so far. */
    private static int pollsAfter(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        waitFor(() -> RequestManager.getInstance().isIdle());
        // The count is the total of polls so far, not only those made in this interval.
        return SdkServer.requests("/rest/v2/messages").size();
    }

    /** Start-up hosts as a fresh process reads them when MFInit first loads SdkInitializer. */
    private static void freshInitializerHosts() {
        try {
            Field hosts = SdkInitializer.class.getDeclaredField("hostUrls");
            hosts.setAccessible(true);
            // A mutable list holding only the current API host is written into the private static
            // field; a reflection failure fails the test as an AssertionError.
            hosts.set(null, new ArrayList<>(Collections.singletonList(HostConfig.getApiHost())));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static boolean logged(String tag, String prefix) {
        // True when any line logged under the tag starts with the prefix; an empty prefix only
        // checks that the tag logged anything at all.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    /** The event names each analytics stand-in received: AppsFlyer, Facebook, Firebase. */
    private static String sent() {
        List<String> af = AppsFlyerLib.getInstance().getLoggedEvents().stream().map(e -> e.name).collect(Collectors.toList());
        List<String> fb = AppEventsLogger.getLoggedEvents().stream().map(e -> e.name).collect(Collectors.toList());
        List<String> fa = FirebaseAnalytics.getLoggedEvents().stream().map(e -> e.name).collect(Collectors.toList());
        // Adding "" turns the first + into string concatenation, so the three lists print side by
        // side; "[]" stands for nothing sent at all.
        return af.isEmpty() && fb.isEmpty() && fa.isEmpty() ? "[]" : af + "" + fb + fa;
    }
}
