/*
 * Exercises the login flow from the game's Login call through the login screen that MSActivity
 * shows for view code 101, against the in-process SdkServer. start calls MFInit and waits for this
 * call's init event. openLogin calls Login and builds the MSActivity it started, and helpers then
 * find views by resource name, fill them and click them. Results are read back from game events,
 * toasts, dialogs, started intents and the requests the server recorded, through sent. Tests set
 * server config before start, and a refused init makes Login only show a toast.
 */
package com.syrelia.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.syrelia.sdk.view.AgreementDialog;
import com.syrelia.sdk.view.ForgotPasswordView;
import com.syrelia.sdk.view.LoginView;
import com.syrelia.sdk.view.MSActivity;
import com.syrelia.sdk.view.RegisterView;
import com.syrelia.sdk.view.WebViewLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import config.HostConfig;
import sdk.api.SdkConfig;
import server.SdkServer;
import util.PrefsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screens (MSActivity view 101) and their jobs, issue 4. */
public class LoginScreensTest extends SdkTestBase {

    @Before
    public void resetLoginState() {
        // Every test first calls AppInit on the shared singleton. MFInit is left to each test's
        // start so the test can set server config before it.
        MSSdk.getInstance().AppInit(activity, "USD");
    }

    // job 1: no init config -> toast; no token -> login screen; a saved token -> silent login
    @Test
    public void loginPicksTheDoor() {
        // With the app refused, init fails, so Login only shows "Please init first!" and starts no
        // screen. After reset and a fresh start, Login opens the login screen.
        SdkServer.refuseApp(SdkServer.appId(), "app disabled");
        start();
        MSSdk.getInstance().Login(activity);
        assertEquals("Please init first!", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        SdkServer.reset();
        start();
        assertTrue(shown(openLogin()) instanceof LoginView);

        // A saved token makes Login succeed silently: the third event reports frank and no screen
        // is started.
        PrefsStore.getInstance(activity).putString("token", SdkServer.addAccount("frank", "pw", "f@example.com"));
        MSSdk.getInstance().Login(activity);
        loggedIn(3, "frank");
        assertNull(started());
    }

    // jobs 1 and 2: a notice in the init config is shown instead of login; its button by href and force
    @Test
    public void noticeButtonFollowsHrefAndForce() {
        // The four cases of href and force: an empty href with force on closes the notice and
        // starts nothing; an empty href with force off closes it and opens the login screen. A URL
        // with force on keeps the notice open and opens the URL; a URL with force off closes the
        // notice and opens the URL.
        Dialog notice = clickNotice("", "on");
        assertFalse(notice.isShowing());
        assertNull(started());

        notice = clickNotice("", "off");
        assertFalse(notice.isShowing());
        assertEquals(101, started().getIntExtra("V", 0));

        notice = clickNotice("https://up.example", "on");
        assertTrue(notice.isShowing());
        assertEquals("https://up.example", started().getDataString());

        notice = clickNotice("https://up.example", "off");
        assertFalse(notice.isShowing());
        assertEquals("https://up.example", started().getDataString());
    }

    // job 3
    @Test
    public void accountLoginNeedsTheAgreementAndKeepsTheCredentials() {
        SdkServer.addAccount("alice", "secret1", "alice@example.com");
        start();
        MSActivity screen = openLogin();
        logIn(screen, "alice", "wrong");
        // Without the agreement box ticked, login shows only the agreement toast.
        assertEquals(string("toast_agreement"), ShadowToast.getTextOfLatestToast());

        click(screen, "cb_agreement");
        logIn(screen, "alice", "wrong");
        // A wrong password gives the second event as "failed 2 204 ..." with the server's message
        // also shown as a toast, and the screen stays open.
        assertEquals("failed 2 204 wrong account or password", awaitEvent(2));
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        logIn(screen, "alice", "secret1");
        loggedIn(3, "alice");
        // Two signin requests were recorded, and the second one (index 1) carried the right
        // credentials.
        assertEquals("2 alice secret1", sent("signin", 1, "account", "password"));
        assertTrue(screen.isFinishing());

        MSSdk.getInstance().Logout(activity);
        MSActivity next = openLogin();
        // After logout, the next login screen is prefilled with the last account and password.
        assertEquals("alice secret1", text(next, "account") + " " + text(next, "password"));
    }

    // job 4
    @Test
    public void signUpMakesTheAccountAndLogsIn() {
        start();
        MSActivity screen = openLogin();
        click(screen, "sign_up");
        fill(screen, "reg_account", "bob", "reg_password", "pw1", "reg_confirm_password", "pw2", "reg_email", "bob@example.com");
        click(screen, "reg_submit");
        // Mismatched passwords keep the register view on screen. Fixing the confirmation then logs
        // the new account in, stores its email on the server and logs the registration event to
        // AppsFlyer.
        waitFor(() -> "the passwords differ".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(screen) instanceof RegisterView);
        assertFalse(screen.isFinishing());

        fill(screen, "reg_confirm_password", "pw1");
        click(screen, "reg_submit");
        loggedIn(2, "bob");
        assertEquals("bob@example.com", SdkServer.account("bob").get("email"));
        assertTrue(AppsFlyerLib.getInstance().getLoggedEvents().stream().anyMatch(e -> e.name.equals("af_complete_registration")));
    }

    // job 5
    @Test
    public void forgotPasswordSendsTheEmail() {
        SdkServer.addAccount("carol", "pw", "carol@example.com");
        start();
        MSActivity screen = openLogin();
        click(screen, "forgot_psw");
        fill(screen, "email", "nobody@example.com");
        click(screen, "find_psw");
        // An unknown email shows the server's error and stays on the forgot-password view. A known
        // email returns to the login view with the success toast, after two reset requests whose
        // second carried that email.
        waitFor(() -> "no account with the email nobody@example.com".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(screen) instanceof ForgotPasswordView);

        fill(screen, "email", "carol@example.com");
        click(screen, "find_psw");
        waitFor(() -> shown(screen) instanceof LoginView);
        assertEquals(string("mf_send_email_success"), ShadowToast.getTextOfLatestToast());
        assertEquals("2 carol@example.com", sent("/rest/v2/passport/reset", 1, "email"));
    }

    // job 6
    @Test
    public void visitorAsksForStorageThenLogsInAsGuest() {
        start();
        MSActivity screen = openLogin();
        click(screen, "cb_agreement");
        click(screen, "account_login_visitor");
        // Guest login asks for storage with request code 1002. A denial opens this app's details
        // settings page and keeps the screen open; a grant on a new screen finishes it and logs in
        // a guest.
        answerPermission(screen, PackageManager.PERMISSION_DENIED);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertFalse(screen.isFinishing());

        MSActivity next = openLogin();
        click(next, "account_login_visitor");
        answerPermission(next, PackageManager.PERMISSION_GRANTED);
        assertTrue(next.isFinishing());
        loggedIn(2, "guest.*");
    }

    // job 7
    @Test
    public void facebookAccountIsSentToTheServer() {
        start();
        MSActivity screen = openLogin();
        click(screen, "cb_agreement");
        click(screen, "account_login_fb2");
        // Without a test account the Facebook click logs nothing in: events still holds one entry
        // and the screen stays open.
        waitFor(() -> true);
        assertEquals(1, events.size());
        assertFalse(screen.isFinishing());

        LoginManager.setTestAccount("fb42", "dan@example.com", "Dan");
        click(screen, "account_login_fb2");
        loggedIn(2, "fb.*");
        // After the test account is set, one login_facebook request is sent carrying its id, email
        // and name.
        assertEquals("1 fb42 dan@example.com Dan", sent("login_facebook", 0, "account", "email", "name"));
    }

    // job 8, google_auth 1
    @Test
    public void googleSignInResultIsSentToTheServer() {
        GoogleSignIn.setTestAccount("g7", "erin@example.com", "Erin");
        start();
        MSActivity screen = openLogin();
        click(screen, "cb_agreement");
        click(screen, "account_login_google");
        // Google sign-in starts with request code 1009. The test feeds its own intent back as an
        // OK result.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1009, signIn.requestCode);
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        loggedIn(2, "gg.*");
        assertEquals("1 g7 erin@example.com Erin", sent("login_google", 0, "account", "email", "name"));
    }

    // jobs 7 and 8, facebook_auth and google_auth 0: no Facebook button, Google on the web page
    @Test
    public void googleWebLoginWhenGoogleAuthIsOff() throws Exception {
        // With both auth flags at 0, the Facebook button is gone and Google opens a web login
        // view. Going back from it fails with code 106 and finishes the screen.
        SdkServer.setConfig("facebook_auth", 0);
        SdkServer.setConfig("google_auth", 0);
        start();
        MSActivity screen = openLogin();
        assertEquals(View.GONE, view(screen, "account_login_fb2").getVisibility());
        click(screen, "cb_agreement");
        click(screen, "account_login_google");
        assertTrue(shown(screen) instanceof WebViewLayout);
        click(screen, "back");
        assertEquals("failed 2 106 {\"status\":\"fail\"}", awaitEvent(2));
        assertTrue(screen.isFinishing());

        MSActivity next = openLogin();
        click(next, "account_login_google");
        // The web view is the first child of the shown web layout and loads the Google passport
        // URL from HostConfig.
        WebView web = (WebView) ((ViewGroup) shown(next)).getChildAt(0);
        assertEquals(HostConfig.getGooglePassportUrl(), shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("Morefun");
        // getMethod only finds public methods; setAccessible allows the reflective call even when
        // the declaring class is not public.
        Method login = bridge.getClass().getMethod("GG_Login", String.class, String.class, String.class);
        login.setAccessible(true);
        // The bridge is called with account g9, an empty email and name Gil, which sends one check
        // request for g9 and finishes the screen.
        login.invoke(bridge, "g9", "", "Gil");
        loggedIn(3, "gg.*");
        assertEquals("1 g9", sent("check", 0, "account"));
        assertTrue(next.isFinishing());
    }

    // job 9
    @Test
    public void termsAndPolicyLinksShowTheServersTexts() {
        start();
        // Each row holds a locale qualifier and the two link texts expected in that locale; each
        // link must open its agreement text from the server.
        String[][] links = {{"en", "Terms of Service", "Privacy Policy"}, {"ko", "이용약관", "개인정보처리방침"}, {"zh", "用户协议", "隐私权政策"}};
        for (String[] link : links) {
            RuntimeEnvironment.setQualifiers(link[0]);
            TextView policy = view(openLogin(), "tv_policy");
            openAgreement(policy, link[1], "play fair");
            openAgreement(policy, link[2], "We keep your account name");
        }
    }

    // job 10
    @Test
    public void setResIdIconsShowOnTheLoginButtons() {
        start();
        // Two drawables are looked up by name, passed to setResId, and then expected as the top
        // icons of the Facebook and guest buttons.
        int fbIcon = res("bz_logo", "drawable");
        int visitorIcon = res("mf_float_logo", "drawable");
        MSSdk.getInstance().setResId(fbIcon, visitorIcon);
        MSActivity screen = openLogin();
        assertEquals(fbIcon, icon(screen, "account_login_fb2"));
        assertEquals(visitorIcon, icon(screen, "account_login_visitor"));
    }

    /** MFInit as the game calls it, waiting for this call's init result. */
    private void start() {
        // Only events added after this call are searched, so an earlier init does not count. The
        // regex matches results such as "success 1 ..." or "failed 1 ...".
        int inits = events.size();
        MSSdk.getInstance().MFInit(activity, SdkServer.appId(), SdkServer.appKey(SdkServer.appId()), game);
        waitFor(() -> events.subList(inits, events.size()).stream().anyMatch(e -> e.matches("\\w+ 1 .*")));
    }

    /** Login as the game calls it, and the login screen (view 101) it starts. */
    private MSActivity openLogin() {
        MSSdk.getInstance().Login(activity);
        Intent intent = started();
        assertEquals(101, intent.getIntExtra("V", 0));
        // Fails if the started intent does not carry view code 101; otherwise builds and sets up
        // that MSActivity.
        return Robolectric.buildActivity(MSActivity.class, intent).setup().get();
    }

    /** A fresh start of the game with this notice, Login, and a tap on the notice's button. */
    private Dialog clickNotice(String href, String force) {
        // Sets the notice in the server's config and enables notices in SdkConfig before start, so
        // this init carries it and Login shows the notice dialog.
        SdkServer.setConfig("notice", Map.of("content", "A new version is out", "href", href, "force", force, "show", 1));
        SdkConfig.noticeEnabled = true;
        start();
        MSSdk.getInstance().Login(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A new version is out", ((TextView) dialog.findViewById(id("modle_notice"))).getText().toString());
        dialog.findViewById(id("notice_suer")).performClick();
        waitFor(() -> true);
        return dialog;
    }

    private void openAgreement(TextView policy, String link, String content) {
        Spanned text = (Spanned) policy.getText();
        // Finds the first occurrence of the link text and expects exactly one ClickableSpan over
        // it whose range is exactly that text. Clicking it must show an AgreementDialog, and the
        // test waits until the server's text appears.
        int start = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(start, start + link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(link, text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        spans[0].onClick(policy);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());
        TextView shown = dialog.findViewById(id("tv_content"));
        waitFor(() -> shown.getText().toString().contains(content));
    }

    private void answerPermission(MSActivity screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answers the last request directly with a single result, in the order it was requested.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void loggedIn(int events, String username) {
        // The username is put into the regex as it is, so patterns such as "guest.*" match any
        // name that starts with guest.
        assertTrue(awaitEvent(events).matches("success 2 .*\"username\":\"" + username + "\".*"));
    }

    /** The count of requests to the path (/rest/v2.1/passport/ unless absolute) and fields of one. */
    private static String sent(String path, int index, String... fields) {
        // A path without a leading slash gets the passport prefix. For example, sent("signin", 1,
        // "account", "password") gives "2 alice secret1": two requests, with fields read from the
        // second. An index past the count throws.
        List<Map<String, String>> sent = SdkServer.requests(path.startsWith("/") ? path : "/rest/v2.1/passport/" + path);
        StringBuilder text = new StringBuilder().append(sent.size());
        for (String field : fields) {
            text.append(' ').append(sent.get(index).get(field));
        }
        return text.toString();
    }

    private int icon(Activity screen, String button) {
        // Index 1 of getCompoundDrawables is the top drawable, whose source resource id is
        // compared.
        return shadowOf(this.<TextView>view(screen, button).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    private String text(Activity screen, String name) {
        return this.<TextView>view(screen, name).getText().toString();
    }

    private void logIn(MSActivity screen, String account, String password) {
        fill(screen, "account", account, "password", password);
        click(screen, "login");
    }

    private void fill(MSActivity screen, String... idsAndTexts) {
        // The arguments are id and text pairs; an odd count throws on the last missing text.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            this.<EditText>view(screen, idsAndTexts[i]).setText(idsAndTexts[i + 1]);
        }
    }

    /** The view MSActivity shows now. */
    private static View shown(MSActivity screen) {
        // The first child of the content frame is the container, and its first child is the view
        // shown now.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private <T extends View> T view(Activity screen, String name) {
        return screen.findViewById(id(name));
    }

    private void click(Activity screen, String name) {
        view(screen, name).performClick();
    }

    private int id(String name) {
        return res(name, "id");
    }

    private String string(String name) {
        return activity.getString(res(name, "string"));
    }

    private int res(String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
