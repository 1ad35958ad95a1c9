/*
 * Drives the SDK's account flows through MSSdk against SdkServer, which the tests can stop, start
 * and query for the requests it received. Each test checks what reaches the game in the inherited
 * events list, what the server saw, what PrefsStore keeps and which screens open. Each event reads
 * as a result word and a type number followed by text. A login success carries the user as JSON
 * after the ten characters of "success 2 ", which is why those results are parsed from
 * substring(10).
 */
package com.syrelia.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrelia.sdk.utils.Crypto;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import b0.h_2;
import model.SignedId;
import net.RequestManager;
import response.JsonResponseHandler;
import response.ResponseCallback;
import sdk.api.AccountRequests;
import sdk.api.SdkConfig;
import server.SdkServer;
import util.DeviceUtil;
import util.PrefsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the account jobs that need no screen, through the SDK's public calls and the server stand-in. */
public class AccountJobsTest extends SdkTestBase {

    /** The game's own start, before MFInit: analytics, and the HTTP settings (3 retries). */
    @Before
    public void appInit() {
        MSSdk.getInstance().AppInit(activity, "USD");
    }

    /**
     * Job 1, and the 3 retries that AppInit gives the HTTP library (issue 7): six init attempts,
     * each request sent 1 + 3 times.
     */
    @Test
    public void initWithTheServerUnreachableFailsAfterSixAttempts() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        SdkServer.stop();
        // Binding port 443 on the address that api.region-a.example resolves to makes every
        // request reach this socket. The socket accepts and closes each connection at once, so
        // each attempt fails as a network error.
        ServerSocket socket = new ServerSocket(443, 50, InetAddress.getByName("api.region-a.example"));
        Thread refuser = new Thread(() -> {
            while (true) {
                try (Socket s = socket.accept()) {
                    connections.incrementAndGet();
                } catch (Exception e) {
                    // accept() throws once the finally block closes the socket, and that ends the
                    // thread.
                    return;
                }
            }
        });
        refuser.start();
        try {
            init();
            waitFor(() -> RequestManager.getInstance().isIdle());
        } finally {
            socket.close();
            refuser.join(); // the port is free only once accept() has returned
            SdkServer.start();
        }
        // Only one result reaches the game, the init failure with code 201. The connection count
        // below is 7 requests times 4 sends each (1 + 3 retries), 28.
        assertEquals(Collections.singletonList("failed 1 201 network exception!"), events);
        // 6 init attempts and the statistics session, each with 3 retries
        assertEquals(7 * 4, connections.get());
    }

    /** Job 2: the statistics token is kept under "xtj_token" and never asked for again. */
    @Test
    public void statisticsSessionIsOpenedOnce() {
        init();
        // The first init opens the statistics session in the background; waiting for its token
        // makes the second init find it already saved.
        waitFor(() -> PrefsStore.getInstance(activity).getString("xtj_token") != null);
        init();
        // The second init's result is awaited, so its statistics step has had its chance to send
        // before the request count is checked.
        awaitEvent(2);
        assertEquals(1, SdkServer.requests("/api/v1/stats/init").size());
        assertEquals("4", SdkServer.requests("/api/v1/stats/init").get(0).get("platform"));
    }

    /** Job 3: the device's guest account, the same on the second call. */
    @Test
    public void guestLoginGivesTheDevicesAccount() {
        JSONObject first = guestLogin();
        // SdkServer ties one guest account to a device id, so the expected account is looked up
        // with the same id the SDK uses.
        Map<String, String> guest = SdkServer.guestAccount(DeviceUtil.getDeviceId(activity));
        assertEquals(guest.get("uuid"), first.getString("uuid"));
        assertEquals(guest.get("username"), first.getString("username"));
        assertEquals(guest.get("uuid"), SdkConfig.uuid);
        assertEquals(guest.get("username"), SdkConfig.username);
        MSSdk.getInstance().Login3(activity);
        // A second guest login, which is the third event, must give the same uuid, and the server
        // must have seen two guest requests.
        assertEquals(guest.get("uuid"), JSON.parseObject(awaitEvent(3).substring(10)).getString("uuid"));
        assertEquals(2, SdkServer.requests("/rest/v2.1/passport/try").size());
    }

    /** Job 4: a saved token logs in with a signed result; an unknown one fails to onError. */
    @Test
    public void tokenAutoLogin() {
        init();
        List<String> errors = new ArrayList<>();
        PrefsStore.getInstance(activity).putString("token", "unknown");
        // The second argument runs when a token login fails; with an unknown token it must run
        // exactly once, and the game gets failure code 204.
        MSSdk.getInstance().AutoLogin(activity, () -> errors.add("error"));
        assertEquals("failed 2 204 invalid token", awaitEvent(2));
        assertEquals(1, errors.size());

        // A token the server issued for a new account now logs in, and the error callback must not
        // run again, so the count stays at 1.
        String token = SdkServer.addAccount("alice", "secret", "alice@example.com");
        PrefsStore.getInstance(activity).putString("token", token);
        MSSdk.getInstance().AutoLogin(activity, () -> errors.add("error"));
        JSONObject user = JSON.parseObject(awaitEvent(3).substring(10));
        assertEquals("alice", user.getString("username"));
        assertEquals(SdkServer.account("alice").get("uuid"), user.getString("uuid"));
        assertEquals(token, user.getString("token"));
        // The signature is taken out of the user JSON first, so that Crypto.sign over the
        // remaining fields can be checked to reproduce it.
        String signature = (String) user.remove("signature");
        assertEquals(Crypto.sign(user), signature);
        assertEquals(1, errors.size());
    }

    /** Job 5: a VPN login is kept locally, fails to the game and offers service centre or quit. */
    @Test
    public void tokenLoginThroughAVpn() {
        init();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Marks the active network as a VPN in Robolectric's shadows, which DeviceUtil.isVpnActive
        // reads through getNetworkCapabilities.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        String token = SdkServer.addAccount("vic", "secret", "vic@example.com");
        PrefsStore.getInstance(activity).putString("token", token);
        MSSdk.getInstance().Login(activity);
        // A VPN login fails to the game with code 204, yet it leaves the account logged in with
        // the server's uuid in SdkConfig.
        assertTrue(awaitEvent(2).startsWith("failed 2 204 Logging in through a VPN"));
        assertTrue(SdkConfig.loggedIn);
        assertEquals(SdkServer.account("vic").get("uuid"), SdkConfig.uuid);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Customer Service", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button must start the screen whose extra V is 102; idling the main looper
        // lets that start run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, shadowOf(activity).getNextStartedActivity().getIntExtra("V", 0));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("quit 8 Disable VPN", awaitEvent(3));
    }

    /** Job 6: logout forgets the token and cookies; the next Login opens the login screen. */
    @Test
    public void logoutThenLoginShowsTheLoginScreen() {
        guestLogin();
        // A cookie set for the API host before logout must be gone after it, along with the saved
        // token.
        CookieManager.getInstance().setCookie("https://api.region-a.example", "session=1");
        MSSdk.getInstance().Logout(activity);
        assertEquals("success 4 success", awaitEvent(3));
        assertNull(PrefsStore.getInstance(activity).getString("token"));
        assertFalse(CookieManager.getInstance().hasCookies());
        // With no token, Login opens the screen with extra V = 101 and sends no result, so the
        // event count stays at 3.
        MSSdk.getInstance().Login(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(101, next.getIntExtra("V", 0));
        assertEquals(3, events.size());
    }

    /** A token login whose request fails (no body) still ends in 204 and the login screen. */
    @Test
    public void tokenLoginWithTheServerUnreachableShowsTheLoginScreen() throws Exception {
        init();
        PrefsStore.getInstance(activity).putString("token", "saved");
        // Stopping the server after a token is saved makes the token request fail with no body.
        SdkServer.stop();
        try {
            MSSdk.getInstance().Login(activity);
            assertTrue(awaitEvent(2).startsWith("failed 2 204 "));
        } finally {
            SdkServer.start();
        }
        // Checked after the server restarts: the failed token login still opened the screen with V
        // = 101.
        assertEquals(101, shadowOf(activity).getNextStartedActivity().getIntExtra("V", 0));
    }

    /** Job 7: the role report, the poll a second later (red dot, ban) and the next poll in 300-599 s. */
    @Test
    public void roleReportAndPoll() {
        String username = guestLogin().getString("username");
        waitFor(() -> PrefsStore.getInstance(activity).getString("xtj_token") != null);
        // The server gets a support message and a ban for this user before the role report, so the
        // first poll finds both.
        SdkServer.postSupportMessage(username);
        SdkServer.banAccount(username);
        MSSdk.getInstance().updateUserInfo("S2", "Second", "Hero", false);
        // The report is sent as event "entered", with the role's server id, server name and the
        // logged-in uuid in its JSON data.
        waitFor(() -> SdkServer.requests("/api/v1/service/event").size() == 1);
        Map<String, String> report = SdkServer.requests("/api/v1/service/event").get(0);
        assertEquals("entered", report.get("event"));
        JSONObject data = JSON.parseObject(report.get("data"));
        assertEquals("S2", data.getString("server_id"));
        assertEquals("Second", data.getString("server_name"));
        assertEquals(SdkConfig.uuid, data.getString("uuid"));

        // One second after the report, the first poll to /rest/v2/messages runs; the ban ends in
        // the quit result, and the message shows the red dot.
        idleFor(1);
        assertEquals("quit 7 Account be banned", awaitEvent(3));
        assertEquals(username, SdkServer.requests("/rest/v2/messages").get(0).get("username"));
        View dot = null;
        // Searches every view the window manager holds and keeps the last match; if no view has
        // the id, dot stays null and the visibility check throws.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View found = view.findViewById(activity.getResources().getIdentifier("feedback_red_message", "id", activity.getPackageName()));
            dot = found != null ? found : dot;
        }
        assertEquals(View.VISIBLE, dot.getVisibility());

        // With the poll at 1 s, waiting 299 s more puts the clock 299 s after it, under the 300 s
        // minimum, so there is no second poll yet. Waiting 300 s more puts it 599 s after, the
        // maximum, so the second poll must have run.
        idleFor(299);
        assertEquals(1, SdkServer.requests("/rest/v2/messages").size());
        idleFor(300);
        waitFor(() -> SdkServer.requests("/rest/v2/messages").size() == 2);
    }

    /** Job 8: data signed with another key than the SDK holds reaches the caller as -11; an empty body as -99. */
    @Test
    public void badDataSignatureFailsWithMinus11AndAnEmptyBodyWithMinus99() throws Exception {
        init();
        // Replacing the SDK's key makes the signature on the config data fail to verify.
        SdkConfig.appToken = "not-this-apps-key";
        List<String> results = new ArrayList<>();
        ResponseCallback<SignedId> callback = new ResponseCallback<SignedId>() {
            @Override
            public void onSuccess(SignedId data) {
                results.add("success " + data.id);
            }

            @Override
            public void onFailed(int code, String message) {
                results.add(code + " " + message);
            }
        };
        AccountRequests.fetchConfig(callback);
        waitFor(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("-11 signature error"), results);
        // The constructor of h_2 is not accessible, so reflection builds one with an empty body to
        // feed JsonResponseHandler directly.
        Constructor<h_2> response = h_2.class.getDeclaredConstructor(Object.class);
        response.setAccessible(true);
        new JsonResponseHandler(callback).a(8, response.newInstance("")); // a 200 with no content
        assertEquals(Arrays.asList("-11 signature error", "-99 "), results);
    }

    /**
     * Inits, logs in as the device's guest and returns the user JSON from the second event; it
     * fails with the result text if that event is not a success.
     */
    private JSONObject guestLogin() {
        init();
        MSSdk.getInstance().Login3(activity);
        String result = awaitEvent(2);
        assertTrue(result, result.startsWith("success 2 "));
        return JSON.parseObject(result.substring(10));
    }

    /** Moves the main looper's clock on, running what falls due, and lets the requests it sends finish. */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        waitFor(() -> RequestManager.getInstance().isIdle());
    }
}
