/*
 * Drives MSSdk the way a game does through each payment path (Google Play, OneStore, Samsung,
 * Amazon, and the web and MOL pages) and checks what it leaves behind: SdkServer order records,
 * cached orders, log requests and AppsFlyer revenue. Each test first runs startGame, whose MFInit
 * listener keeps Purchase callbacks in bought, then login, and only then opens the pay center. The
 * game's callbacks are read strictly in order through next(), whose counter must stay in step with
 * the events list of SdkTestBase. Store screens are reached by taking the Intent the SDK starts
 * (started) and building that activity with launch, since Robolectric only records started
 * intents.
 */
package com.syrelia.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.gaa.sdk.iap.PurchaseClient;
import com.syrelia.sdk.enums.MSPublisherChannel;
import com.syrelia.sdk.google.GPBridgeActivity;
import com.syrelia.sdk.listener.IMSListener;
import com.syrelia.sdk.onestore.OneStorePay;
import com.syrelia.sdk.samsung.SamSungPayActivity;
import com.syrelia.sdk.samsung.SamSungPayManager;
import com.syrelia.sdk.view.MSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import analytics.Analytics;
import iap.PayHelper;
import net.RequestManager;
import sdk.api.SdkConfig;
import server.SdkServer;
import util.PrefsStore;

import static com.syrelia.sdk.enums.MSPublisherChannel.onestore;
import static com.syrelia.sdk.enums.MSPublisherChannel.samsung;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payments as a logged-in game makes them: each store, web pay, prices and purchase analytics. */
public class PaymentsTest extends SdkTestBase {
    /**
     * GEM is the product every test buys; LOG is the server path where the SDK reports refused
     * purchases, read back through SdkServer.requests.
     */
    private static final String GEM = "gem100", LOG = "/rest/v2/log/android";
    /** Purchases the game heard of (tag 6). */
    private final List<Purchase> bought = new CopyOnWriteArrayList<>();
    /**
     * Number of game callbacks already read; next() pre-increments it, so the first call returns
     * event 1 and each later call the following one, and a test that clears events must set it
     * back to 0.
     */
    private int seen;

    /** AppInit and MFInit, with a game listener that keeps the purchases. */
    private void startGame() {
        MSSdk.getInstance().AppInit(activity, "USD");
        // Wraps the base game listener in a dynamic proxy: a call whose first argument is a
        // Purchase (onPurchasesUpdate) is kept in bought, and every call is forwarded to game so
        // events still records it; the null check covers no-argument calls such as toString, which
        // the proxy gets with args null.
        IMSListener shop = (IMSListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMSListener.class}, (proxy, method, args) -> {
                    if (args != null && args[0] instanceof Purchase) bought.add((Purchase) args[0]);
                    return method.invoke(game, args);
                });
        MSSdk.getInstance().MFInit(activity, SdkServer.appId(), SdkServer.appKey(SdkServer.appId()), shop);
        // MFInit answers with tag 1, so this is event 1 of every test that uses startGame.
        assertEquals("success 1 success", next());
    }

    /** Auto login with a saved token. */
    private void login(String name) {
        // addAccount returns a login token for a new account; saved under "token", it is what
        // AutoLogin logs in with, and its success event (tag 2) carries data after the prefix.
        PrefsStore.getInstance(activity).putString("token", SdkServer.addAccount(name, "secret1", name + "@example.com"));
        MSSdk.getInstance().AutoLogin(activity, null);
        assertTrue(next().startsWith("success 2 "));
    }

    private void startAndLogin() {
        startGame();
        login("payer");
    }

    private String next() {
        return awaitEvent(++seen);
    }

    private void openPay(int roleLevel) {
        // Every pay call uses price "4.99" and extension info "ext1"; only the role level varies,
        // and it decides native versus web pay once min_level is configured.
        MSSdk.getInstance().OpenPayCenter(activity, GEM, "4.99", roleLevel, "ext1");
    }

    /** Pays for GEM; returns the activity the SDK starts. */
    private Intent pay() {
        openPay(1);
        return started();
    }

    /**
     * A one-slot array lets the lambda keep the Intent; getNextStartedActivity removes the intent
     * from Robolectric's queue, so the stored value short-circuits the check and a found Intent is
     * not polled away.
     */
    private Intent started() {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Buys GEM on Google Play up to the update (tag 6); returns the bridge. */
    private Activity buyOnGoogle() {
        // The true flag makes the Google purchase go through; with false the billing flow ends as
        // a user cancel.
        BillingClient.setTestProduct(GEM, "$4.99", true);
        Activity bridge = launch(GPBridgeActivity.class, pay());
        // The game hears the purchase through onPurchasesUpdate before any server notify, and the
        // proxy has put it in bought for initiateExtInfo.
        assertEquals("purchase " + GEM, next());
        return bridge;
    }

    private static Activity launch(Class<? extends Activity> type, Intent intent) {
        // Fails at once if the SDK started some other screen, then takes the activity through
        // setup (create, start, resume) so its store flow begins.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Reports a server, which starts the poll a second later. */
    private void poll() {
        // Reporting a server id schedules the purchase poll; idleFor advances the main looper
        // clock by one second so the delayed poll runs now.
        MSSdk.getInstance().updateUserInfo("S1", "Server1", "Hero", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The server keeps "paid" as the string "true" or "false".
     */
    private static String paid(String orderId) {
        return SdkServer.order(orderId).get("paid");
    }

    private static Object cached(String key) {
        // Reads the prefs of the context the SDK holds; cached orders sit under "Order",
        // "OneStoreOrder" or "SamSungOrder" plus the product id until the purchase is consumed.
        return PrefsStore.getInstance(MSSdk.mContext).get(key);
    }

    private static JSONObject payload(String event) {
        // Tag-3 success data is JSON after the ten-character prefix "success 3 ", hence
        // substring(10); the assert message shows the whole event if it was a failure.
        assertTrue(event, event.startsWith("success 3 {"));
        return JSON.parseObject(event.substring(10));
    }

    private static List<Object> revenues() {
        // The af_revenue value of each af_purchase event logged since the last reset, in order, so
        // one purchase counted twice would show as [4.99, 4.99].
        return AppsFlyerLib.getInstance().getLoggedEvents().stream().filter(e -> e.name.equals("af_purchase"))
                .map(e -> e.values.get("af_revenue")).collect(Collectors.toList());
    }

    @Test
    public void openPayCenterNeedsALoginAndPaysNativelyOnlyBelowMinLevel() {
        // the other tests pay in each store (verify_mode "on") and on the web ("off")
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.5";
        // The app version 2.5 matches verify_version, so with verify_mode off role level gates
        // native pay: level 1 is below min_level 30 and opens GPBridgeActivity, while level 40
        // starts an intent with extra V of 103 instead.
        SdkServer.setConfig("verify_mode", "off");
        SdkServer.setConfig("verify_version", "2.5");
        SdkServer.setConfig("min_level", "30");
        startGame();
        openPay(1);
        // Before login the SDK only shows a toast and starts nothing.
        assertEquals("Please login first!", ShadowToast.getTextOfLatestToast());
        login("payer");
        assertEquals(GPBridgeActivity.class.getName(), pay().getComponent().getClassName());
        openPay(40);
        assertEquals(103, started().getIntExtra("V", 0));
        PrefsStore.getInstance(activity).remove("init"); // no init config saved: native
        assertEquals(GPBridgeActivity.class.getName(), pay().getComponent().getClassName());
    }

    @Test
    public void googlePurchaseIsVerifiedConsumedAndCountedOnce() {
        startAndLogin();
        Activity bridge = buyOnGoogle();
        // Handing the Google purchase back makes the SDK notify the server, whose order id comes
        // back in the tag-3 JSON.
        MSSdk.getInstance().initiateExtInfo(activity, bought.get(0));
        String orderId = payload(next()).getString("orderId");
        assertEquals("true", paid(orderId));
        // Once the server has verified the purchase, the bridge finishes, the cached order is gone
        // and AppsFlyer holds exactly one revenue of 4.99.
        waitFor(bridge::isFinishing);
        assertNull(cached("Order" + GEM));
        assertEquals(Arrays.asList(4.99), revenues());
    }

    @Test
    public void cancelledUnknownOrRefusedGooglePurchaseFails() {
        startAndLogin();
        // A failing test product ends the billing flow as a user cancel, code 1; each failing
        // bridge finishes itself.
        BillingClient.setTestProduct(GEM, "$4.99", false);
        Activity bridge = launch(GPBridgeActivity.class, pay());
        assertEquals("failed 3 1 User canceled the purchase flow", next());
        assertTrue(bridge.isFinishing());
        BillingClient.clearTest();
        // With no test product, billing does not know the item, code 0.
        bridge = launch(GPBridgeActivity.class, pay());
        assertEquals("failed 3 0 Unavailable item or device dose not support google billing.", next());
        assertTrue(bridge.isFinishing());
        buyOnGoogle();
        SdkServer.reset(); // the server no longer knows the order
        MSSdk.getInstance().initiateExtInfo(activity, bought.get(0));
        // The server was reset, so the notify is refused with code 9.
        assertEquals("failed 3 9 Notify order failure", next());
        // consumed (dropping the cached order) once the refusal is logged
        waitFor(() -> cached("Order" + GEM) == null);
        // The log request carries the purchase's original JSON, and a refused order adds no
        // revenue.
        assertEquals(bought.get(0).getOriginalJson(), SdkServer.requests(LOG).get(0).get("originalJson"));
        assertTrue(revenues().isEmpty());
    }

    @Test
    public void initiateExtInfoLeavesAnotherUsersOrderAndCreatesAMissingOne() {
        startAndLogin();
        buyOnGoogle();
        // The cached order names payer's uuid, so with "other" logged in the SDK sends no
        // GooglePlay notify; waiting for RequestManager to go idle makes the empty check
        // meaningful.
        login("other");
        MSSdk.getInstance().initiateExtInfo(activity, bought.get(0));
        waitFor(RequestManager.getInstance()::isIdle);
        assertTrue(SdkServer.requests("/rest/v2/pay/notify/GooglePlay").isEmpty());
        PrefsStore.getInstance(activity).remove("Order" + GEM); // the app's data was cleared
        // With no cached order the SDK creates one for the current user, so the new order carries
        // other's uuid and is paid.
        MSSdk.getInstance().initiateExtInfo(activity, bought.get(0));
        String orderId = payload(next()).getString("orderId");
        assertEquals(SdkServer.account("other").get("uuid"), SdkServer.order(orderId).get("uuid"));
        assertEquals("true", paid(orderId));
    }

    @Test
    public void oneStorePurchaseIsVerifiedNotifiedAndConsumedOrRefused() {
        startAndLogin();
        // On the onestore channel, pay starts OneStorePay, and the order id travels in the
        // intent's "extraData" extra.
        MSSdk.getInstance().setChannel(onestore);
        PurchaseClient.setTestProduct(GEM, true);
        Intent intent = pay();
        Activity store = launch(OneStorePay.class, intent);
        assertTrue(payload(next()).getBooleanValue("notified"));
        assertEquals("true", paid(intent.getStringExtra("extraData")));
        assertTrue(store.isFinishing());
        waitFor(() -> cached("OneStoreOrder" + GEM) == null);
        intent = pay();
        SdkServer.reset(); // the server no longer knows the order
        store = launch(OneStorePay.class, intent);
        // After the server reset, the OneStore notify fails with code -1 and the store screen
        // still finishes.
        assertEquals("failed 3 -1 OneStoreNotifyFailed", next());
        assertTrue(store.isFinishing());
    }

    @Test
    public void oneStoreNeedUpdateAndNeedLoginStartThoseFlows() {
        startAndLogin();
        MSSdk.getInstance().setChannel(onestore);
        // The need-update and need-login test hooks are read when the poll checks OneStore;
        // clicking the dialog's positive button accepts the login, after which a OneStore purchase
        // succeeds, as payload asserts.
        PurchaseClient.setTestNeedUpdate(true);
        PurchaseClient.setTestNeedLogin(true, true);
        poll();
        // the update flow ran, then need-login asks to log in
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PurchaseClient.setTestProduct(GEM, true);
        launch(OneStorePay.class, pay());
        payload(next());
    }

    /** The store bridges are translucent and title-less, so the game shows behind the store's screen. */
    @Test
    public void storeBridgesLeaveTheGameVisible() throws Exception {
        for (Class<?> bridge : new Class<?>[]{GPBridgeActivity.class, OneStorePay.class, SamSungPayActivity.class}) {
            // Applies the theme each bridge's manifest entry declares to a fresh theme; both
            // attributes default to false, so a missing one fails with the class name.
            Resources.Theme theme = activity.getResources().newTheme();
            theme.applyStyle(activity.getPackageManager().getActivityInfo(new ComponentName(activity, bridge), 0).getThemeResource(), true);
            TypedArray window = theme.obtainStyledAttributes(new int[]{android.R.attr.windowNoTitle, android.R.attr.windowIsTranslucent});
            assertTrue(bridge.getName(), window.getBoolean(0, false) && window.getBoolean(1, false));
        }
    }

    @Test
    public void samsungPurchaseIsVerifiedAndConsumedOrRefusedAndLogged() {
        startAndLogin();
        MSSdk.getInstance().setChannel(samsung);
        // The first Samsung purchase fails with any code under tag 3, and its order stays unpaid
        // while the next one is paid.
        PayHelper.setTestProduct(GEM, false);
        Intent cancelled = pay();
        launch(SamSungPayActivity.class, cancelled);
        assertTrue(next().startsWith("failed 3 "));
        PayHelper.setTestProduct(GEM, true);
        Intent intent = pay();
        Activity store = launch(SamSungPayActivity.class, intent);
        assertEquals("success 3 success", next());
        assertEquals("true", paid(intent.getStringExtra("extraData")));
        assertEquals("false", paid(cancelled.getStringExtra("extraData")));
        assertTrue(store.isFinishing());
        waitFor(() -> cached("SamSungOrder" + GEM) == null);
        intent = pay();
        SdkServer.reset();
        store = launch(SamSungPayActivity.class, intent);
        // After the server reset, verification fails with code -1.
        assertEquals("failed 3 -1 SamSungVerifyPurchaseFailed", next());
        assertTrue(store.isFinishing());
        // The refusal log is sent asynchronously, so the test waits for it before checking that
        // its receipt names the product.
        waitFor(() -> !SdkServer.requests(LOG).isEmpty());
        assertTrue(SdkServer.requests(LOG).get(0).get("receipt").contains(GEM));
    }

    @Test
    public void amazonReceiptIsVerifiedAndFulfilledAndAFailedPurchaseFails() {
        startAndLogin();
        MSSdk.getInstance().setDebugLog(true);
        // With deviceType "2", OpenPayCenter goes through Amazon's PurchasingService; the success
        // data is the order id the SDK sent in its first Amazon notify.
        SdkConfig.deviceType = "2";
        PurchasingService.setTestProduct(GEM, true);
        openPay(1);
        String result = next();
        String orderId = SdkServer.requests("/rest/v2/pay/notify/Amazon").get(0).get("orderId");
        assertEquals("success 3 " + orderId, result);
        assertEquals("true", paid(orderId));
        PurchasingService.setTestProduct(GEM, false);
        openPay(1);
        // A failing Amazon purchase reports code -1.
        assertEquals("failed 3 -1 AmazonPurchaseFAILED", next());
        // the second purchase asks for purchase updates: no unfulfilled receipt
        assertEquals("onPurchaseUpdatesResponse: 0 unfulfilled", ShadowLog.getLogsForTag("SamplePurchasingListener").stream()
                .map(item -> item.msg).filter(m -> m.startsWith("onPurchaseUpdates")).reduce((a, b) -> b).get());
    }

    @Test
    public void webPayAndMolPayOpenTheirSignedPages() throws Exception {
        // With verify_mode off and no min_level, level 1 opens the web page; the extra holds
        // quotes, an ampersand and a space to check it reaches the order unchanged.
        SdkServer.setConfig("verify_mode", "off");
        startAndLogin();
        String extra = "{\"gift\":\"a&b c\"}";
        MSSdk.getInstance().OpenPayCenter(activity, GEM, "4.99", 1, extra);
        Activity page = launch(MSActivity.class, started());
        String url = loaded(page.getWindow().getDecorView());
        // The order id is the digits of the order_id parameter in the URL the WebView loaded;
        // fetch reads that page from SdkServer over HTTP.
        String orderId = url.replaceAll(".*order_id=(\\d+).*", "$1");
        assertTrue(fetch(url).contains("Order " + orderId + " for payer, product " + GEM));
        assertEquals(extra, SdkServer.order(orderId).get("extInfo"));
        // The view with resource name "back" closes the page.
        page.findViewById(page.getResources().getIdentifier("back", "id", page.getPackageName())).performClick();
        assertTrue(page.isFinishing());
        // MOLPay takes only the extension info; its intent carries extra V of 104.
        MSSdk.getInstance().MOLPay(activity, extra);
        Intent mol = started();
        assertEquals(104, mol.getIntExtra("V", 0));
        page = launch(MSActivity.class, mol);
        String text = fetch(loaded(page.getWindow().getDecorView()));
        assertTrue(text.contains(" for payer: waiting"));
        // (?s) lets .* span line breaks in the page text when pulling out the order number.
        assertEquals(extra, SdkServer.order(text.replaceAll("(?s).*Order (\\d+) for.*", "$1")).get("extInfo"));
    }

    /**
     * Depth-first search of the view tree: returns the last loaded URL of the first WebView that
     * has one, or null; plain views skip the loop because its condition tests instanceof first.
     */
    private static String loaded(View view) {
        if (view instanceof WebView) return shadowOf((WebView) view).getLastLoadedUrl();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = loaded(((ViewGroup) view).getChildAt(i));
            if (url != null) return url;
        }
        return null;
    }

    private static String fetch(String url) throws Exception {
        // A real HTTP GET; asserts status 200 before reading the whole body as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void eachPollHandsBackGooglePurchasesAndVerifiesOwnedOneStoreAndSamsungOnes() throws Exception {
        startAndLogin();
        PurchaseClient.setTestProduct(GEM, true);
        PayHelper.setTestProduct(GEM, true);
        for (MSPublisherChannel channel : new MSPublisherChannel[]{onestore, samsung}) {
            MSSdk.getInstance().setChannel(channel);
            Intent intent = pay();
            // The store purchase succeeds but its notify cannot reach the server: OneStore reports
            // code -2, while Samsung adds no event, since the next event read must be the success.
            SdkServer.stop(); // the purchase comes back while the server is out of reach
            launch(channel == onestore ? OneStorePay.class : SamSungPayActivity.class, intent);
            waitFor(RequestManager.getInstance()::isIdle);
            if (channel == onestore) assertTrue(next().startsWith("failed 3 -2 "));
            SdkServer.start();
            assertEquals("false", paid(intent.getStringExtra("extraData")));
            if (channel == samsung) { // its cached order, read back by product, for another user: left alone
                SamSungPayManager manager = SamSungPayManager.getInstance(activity);
                // saveOrder and getOrder are keyed by product id, and setUuid returns the order,
                // so the cached Samsung order is rewritten for another user in one line.
                manager.saveOrder(GEM, manager.getOrder(GEM).setUuid("someone-else"));
                // The poll leaves an order owned by another uuid unpaid.
                poll();
                waitFor(RequestManager.getInstance()::isIdle);
                assertEquals("false", paid(intent.getStringExtra("extraData")));
                // Giving the order back the logged-in user's uuid lets the next poll verify and
                // pay it.
                manager.saveOrder(GEM, manager.getOrder(GEM).setUuid(SdkConfig.uuid));
            }
            poll();
            assertTrue(next().startsWith("success 3 "));
            assertEquals("true", paid(intent.getStringExtra("extraData")));
        }
        MSSdk.getInstance().setChannel(MSPublisherChannel.google);
        buyOnGoogle(); // and left unconsumed
        // The poll does not verify an unconsumed Google purchase; it hands it to the game again,
        // and the second Purchase equals the first.
        poll();
        assertEquals("purchase " + GEM, next());
        assertEquals(bought.get(0), bought.get(1));
    }

    @Test
    public void pricesMapEachProductToItsStorePriceAndStoreErrorsReachOnField() {
        startAndLogin();
        BillingClient.setTestProduct(GEM, "$4.99", true);
        BillingClient.setTestProduct("gem500", "$19.99", true);
        Object[] answer = new Object[1];
        MSSdk.OnSkuPriceInfoCallback callback = new MSSdk.OnSkuPriceInfoCallback() {
            // A TreeMap sorts the keys so the map's string form is the same on every run.
            public void onSuccess(Map<String, String> prices) { answer[0] = new TreeMap<>(prices).toString(); }
            public void onField(Throwable e) { answer[0] = e.getMessage(); }
        };
        // gem999 is not a test product, so the price map simply leaves it out.
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(GEM, "gem500", "gem999"));
        MSSdk.getInstance().getManageSkuPriceInfo(activity, ids, callback);
        waitFor(() -> answer[0] != null);
        assertEquals("{gem100=$4.99, gem500=$19.99}", answer[0]);
        answer[0] = null;
        // A query error reaches onField with the billing message.
        BillingClient.setTestQueryError(3, "Billing is unavailable");
        MSSdk.getInstance().getManageSkuPriceInfo(activity, ids, callback);
        waitFor(() -> answer[0] != null);
        assertEquals("Billing is unavailable", answer[0]);
    }

    @Test
    public void purchaseEventGoesOutOncePerKeyAcrossRestarts() throws Exception {
        startAndLogin();
        Analytics.getInstance().logPurchase("order-1", 4.99);
        // The second call with the same key is dropped.
        Analytics.getInstance().logPurchase("order-1", 4.99);
        assertEquals(Arrays.asList(4.99), revenues());
        // resetSdk does not clear events, so the test clears it and zeroes seen to keep next() in
        // step; it does clear AppsFlyer, so only revenue logged after the restart is counted, and
        // order-1 stays remembered while order-2 is new.
        resetSdk(); // a restart: fresh SDK and stand-in state over the same app storage
        seen = 0;
        events.clear();
        startAndLogin();
        Analytics.getInstance().logPurchase("order-1", 4.99);
        Analytics.getInstance().logPurchase("order-2", 1.99);
        assertEquals(Arrays.asList(1.99), revenues());
    }
}
