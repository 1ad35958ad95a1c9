/*
 * Drives the SDK's floating menu under Robolectric. Each test starts the SDK through AppInit and
 * init and logs a player in against the in-process SdkServer. It then finds the newest FloatView
 * among the window manager's views and sends it touches or clicks. Pages the menu opens are
 * checked through the next activity the game's activity started, whose extras V and R carry a view
 * code and a URL. Rating callbacks land in the rated list, and the social and navigation tests
 * read package manager and system UI state. login calls start when needed, and most helpers need
 * login to have put a float on screen.
 */
package com.syrelia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewManager;
import com.syrelia.sdk.floatwindow.FloatView;
import com.syrelia.sdk.floatwindow.FloatViewService;
import com.syrelia.sdk.listener.OnEvaluationDialogClickListener;
import com.syrelia.sdk.view.EvaluationDialog;
import com.syrelia.sdk.view.MSActivity;
import com.syrelia.sdk.view.MSWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.LoginType;
import server.SdkServer;
import ui.ResourceUtil;
import util.PrefsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the floating menu, its pages, ratings, social pages and nav hiding. */
public class FloatMenuTest extends SdkTestBase {
    /**
     * The page URLs the tests expect are built from this base: CS, UC and FAN each append one path
     * segment to WEB.
     */
    private static final String WEB = "https://api.region-a.example/web/";
    private static final String CS = WEB + "customer", UC = WEB + "user_center", FAN = WEB + "fanpage";
    /**
     * The system UI visibility the tests expect on a decor view while the SDK hides the navigation
     * bar; 0 means the SDK has hidden nothing.
     */
    private static final int IMMERSIVE = 5894;
    /**
     * Each rating callback appends one entry: "cancel", "unopened", or the star count made text by
     * string concatenation, so 5 stars is recorded as "5.0".
     */
    private final List<String> rated = new ArrayList<>();
    private final OnEvaluationDialogClickListener rating = new OnEvaluationDialogClickListener() {
        public void onCancel() { rated.add("cancel"); }
        public void onEvaluate(float stars) { rated.add("" + stars); }
        public void onUnopened() { rated.add("unopened"); }
    };
    /**
     * Set by login and used to build the expected user center and customer URLs, so those helpers
     * are only valid after login.
     */
    private String token;
    private MSSdk sdk;

    @Before
    public void clearState() {
        // The SDK is a singleton shared by all tests. The property is cleared before every test
        // because the service-mode test sets it, and leaving it set would make later tests bind
        // the real service.
        sdk = MSSdk.getInstance();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The game starts the SDK as its Application and Activity do. */
    private void start() {
        // Uses the currency "USD", then runs the shared init step.
        sdk.AppInit(activity, "USD");
        init();
    }

    private void login() {
        // Starts the SDK only if no context is set yet, so a test that already called start does
        // not initialize twice.
        if (MSSdk.mContext == null) start();
        // The account's token is saved in prefs before Login, so Login takes the saved-token path
        // and shows no login screen. The assertion expects the second event to start with "success
        // 2 ".
        token = SdkServer.addAccount("player1", "secret1", "p1@example.com");
        PrefsStore.getInstance(activity).putString("token", token);
        sdk.Login(activity);
        assertTrue(awaitEvent(2).startsWith("success 2 "));
    }

    /** The float over the game (the newest one). */
    private FloatView floatView() {
        FloatView found = null;
        // Keeps overwriting found while walking the window views in order, so the last FloatView
        // wins; the result is null when no float is attached.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) found = v instanceof FloatView ? (FloatView) v : found;
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T view(View root, String name) {
        // Resolves the id by name through ResourceUtil using the root's own context; the result is
        // null if the root holds no such view.
        return root.findViewById(ResourceUtil.getViewId(root.getContext(), name));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that returns the root itself when it matches, otherwise the first
        // match in child order, or null.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private LayoutParams params() {
        // Throws if no float is attached, since floatView() would return null.
        return (LayoutParams) floatView().getLayoutParams();
    }

    /**
     * Events go to the float's first child rather than the float, with down and event times of 0.
     * idle() then runs whatever the touch queued on the main looper before the caller asserts.
     */
    private void touch(int action, float x, float y) {
        ((ViewGroup) floatView()).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private void tap(String name) {
        view(floatView(), name).performClick();
        idle();
    }

    /** A support message waits; the poll that updateUserInfo starts shows the red dot. */
    private View redDot() {
        // The message must exist on the server before updateUserInfo starts the poll. Advancing
        // the main looper one second lets the poll run, and waitFor then waits for the dot to
        // appear.
        SdkServer.postSupportMessage("player1");
        sdk.updateUserInfo("S1", "Server1", "Hero", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View dot = view(floatView(), "feedback_red_message");
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        return dot;
    }

    /** The SDK page the game's activity started last. */
    private Intent assertPage(int code, String url) {
        // Consumes the next started activity, so successive calls check successive starts in
        // order. If nothing was started, the intent is null and the first assertion throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MSActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(code, intent.getIntExtra("V", -1));
        assertEquals(url, intent.getStringExtra("R"));
        return intent;
    }

    private String userCenterUrl() {
        // The expected URLs are compared as whole strings, so parameter order matters: the user
        // center URL puts token first, the customer URL puts app_id first.
        return UC + "?token=" + token + "&device_type=0&app_id=100001";
    }

    private String customerUrl() {
        return CS + "?app_id=100001&token=" + token + "&device_type=0";
    }

    private void showRating() {
        // The rating test shows that "Rate us", "Tell us" and "Send" become the dialog's title,
        // content and button text.
        sdk.showEvaluationDialog(activity, "Game", "Rate us", "Tell us", "Send", rating);
    }

    /**
     * The dialog is taken as the latest dialog right after showing, before idling. The stars are
     * set on its rating bar and then the named button is clicked. The decor view is returned so
     * the caller can check whether the dialog is still shown.
     */
    private View rate(float stars, String button) {
        showRating();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        idle();
        ((RatingBar) view(dialog, "rating_bar")).setRating(stars);
        view(dialog, button).performClick();
        idle();
        return dialog;
    }

    private static String text(View root, String name) {
        return ((TextView) view(root, name)).getText().toString();
    }

    /**
     * Registers a bare PackageInfo with the shadow package manager, so the SDK sees that package
     * as installed; used for the store app and the Facebook app.
     */
    private void installApp(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static int navFlags(Activity host) {
        return host.getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void floatShowsAfterLoginFollowsDragDocksFadesAndTogglesMenu() {
        login();
        FloatView fv = floatView();
        View menu = view(fv, "ll_menu");
        // The float is expected to start at the left edge, halfway down the display.
        assertEquals(0, params().x);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight() / 2, params().y);

        // Each tap, a down then an up at the same point, toggles the menu: the first shows it and
        // the second hides it again.
        for (int shown : new int[]{View.VISIBLE, View.GONE}) {
            touch(MotionEvent.ACTION_DOWN, 10, 10);
            touch(MotionEvent.ACTION_UP, 10, 10);
            assertEquals(shown, menu.getVisibility());
        }

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Dragging keeps the finger's offset inside the float. The finger goes down at (10, 10)
        // and moves to (width/2 + 30, 100), so the expected position is (width/2 + 20, 90).
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, width / 2 + 30, 100);
        assertEquals(width / 2 + 20, params().x);
        assertEquals(90, params().y);
        touch(MotionEvent.ACTION_MOVE, width / 2 + 30, 10); // straight up
        assertEquals(0, params().y);
        // Releasing past half the width docks the float to the right edge (x = width). The float
        // is fully opaque at first and later fades to 0.7 alpha.
        touch(MotionEvent.ACTION_UP, width / 2 + 30, 100);
        assertEquals(width, params().x);
        assertEquals(1f, params().alpha, 0f);
        waitFor(() -> params().alpha == 0.7f);

        // Each of hideFloat, onPause and Logout must hide a float that onResume has just shown.
        for (Runnable hide : new Runnable[]{sdk::hideFloat, () -> sdk.onPause(activity), () -> sdk.Logout(activity)}) {
            sdk.onResume(activity);
            assertEquals(View.VISIBLE, fv.getVisibility());
            hide.run();
            assertEquals(View.GONE, fv.getVisibility());
        }
        idle();
        sdk.onResume(activity); // after the Logout, the game's next onResume shows no float
        assertEquals(View.GONE, fv.getVisibility());
    }

    @Test
    public void serviceModeStartsAndBindsTheServiceWhoseFloatShowsHidesAndDots() {
        // The system property lets Robolectric bind the real FloatViewService, and
        // setSingleActivity(false) makes the SDK run its float through that service instead of the
        // activity.
        System.setProperty("robolectric.bindRealServices", "true");
        sdk.setSingleActivity(false);
        login();
        assertEquals(FloatViewService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        FloatView fv = floatView();
        waitFor(() -> fv.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, redDot().getVisibility());
        sdk.hideFloat();
        waitFor(() -> fv.getVisibility() == View.GONE);
        // After onDestroy, openUserCenter and openFs are expected to start no activity.
        sdk.onDestroy(activity); // the service is gone: its menu pages open nothing
        idle();
        sdk.openUserCenter();
        sdk.openFs(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuEntriesOpenTheirPagesAndLogOut() {
        login();
        View dot = redDot();
        tap("tv_account");
        assertPage(102, userCenterUrl());
        // Opening a page from the menu hides the float.
        assertEquals(View.GONE, floatView().getVisibility());
        tap("tv_fs");
        assertPage(102, FAN);
        tap("tv_feedback");
        assertPage(102, customerUrl());
        // Opening feedback clears the red dot to INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        tap("tv_change");
        // The change-account entry logs out: the third event must be "success 4 success", and the
        // saved token is removed from prefs.
        assertEquals("success 4 success", awaitEvent(3));
        assertNull(PrefsStore.getInstance(activity).getString("token"));
    }

    @Test
    public void feedbackWithCsCtrlSendsRoleFieldsInPortraitAndEmptyUrlWarns() {
        // With cs_ctrl set to 1, feedback uses view code 1021 and sends server, role and account
        // fields. An empty user_center URL makes the account entry show a toast and open no page.
        SdkServer.setConfig("cs_ctrl", "1");
        SdkServer.setConfig("user_center", "");
        login();
        sdk.updateUserInfo("S2", "Server2", "Hero", false);
        tap("tv_feedback");
        Intent page = assertPage(1021, CS + "?app_id=100001&app_name=com.syrelia.sdk&sname=Server2&role=Hero&uid="
                + SdkServer.account("player1").get("uuid") + "&username=player1");
        // Building the started page shows that this feedback page asks for portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Robolectric.buildActivity(MSActivity.class, page).setup().get().getRequestedOrientation());
        tap("tv_account");
        assertEquals("This page is not available yet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gameCallsOpenTheSamePagesTheLastTwoOnlyWhenLoggedIn() {
        start();
        // Before login, openUserCenter and openFs start nothing. After login, these two and the
        // static openFeedback each open their page.
        sdk.openUserCenter();
        sdk.openFs(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        login();
        MSSdk.openFeedback(activity);
        assertPage(102, customerUrl());
        sdk.openUserCenter();
        assertPage(102, userCenterUrl());
        sdk.openFs(activity);
        assertPage(102, FAN);
    }

    @Test
    public void webPageLoadsTheUrlAndCloseFinishes() {
        login();
        sdk.openUserCenter();
        MSActivity page = Robolectric.buildActivity(MSActivity.class, assertPage(102, userCenterUrl())).setup().get();
        // This is ui.FloatView, a different class from the floatwindow FloatView used above; the
        // page's web view is looked up inside it.
        ui.FloatView frame = find(page.getWindow().getDecorView(), ui.FloatView.class);
        MSWebView web = find(frame, MSWebView.class);
        assertEquals(userCenterUrl(), shadowOf(web).getLastLoadedUrl());
        List<Object> picked = new ArrayList<>();
        // A cancelled chooser result reaches the callback once, as a single null. The second
        // cancelled result finds no waiting callback, so picked still holds one entry.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(page).receiveResult(chooser, Activity.RESULT_CANCELED, null); // none waits for this one
        assertEquals(Arrays.asList((Object) null), picked);
        // The first Button inside the frame closes the page.
        find(frame, Button.class).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void ratingsGoToReviewOrCustomerServiceAndTellTheGame() {
        start();
        showRating();
        // Before login, asking for a rating shows only a toast and no evaluation dialog.
        assertEquals("Please login first!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof EvaluationDialog);
        login();
        installApp("com.android.vending");
        // With the store app installed, five stars launches the in-app review once and closes the
        // dialog. Three stars opens the customer page instead, and the close button reports
        // "cancel". None of the last two adds a review launch.
        View dialog = rate(5, "btn_evaluat");
        assertEquals("Rate us Tell us Send", text(dialog, "tv_title") + " " + text(dialog, "tv_content") + " " + text(dialog, "btn_evaluat"));
        RatingBar bar = (RatingBar) view(dialog, "rating_bar");
        assertTrue(bar.getWidth() >= 5 * bar.getProgressDrawable().getIntrinsicWidth()); // five whole stars
        assertFalse(dialog.isShown());
        assertEquals(Arrays.asList(activity), ReviewManager.getLaunches());
        rate(3, "btn_evaluat");
        assertPage(102, customerUrl());
        rate(4, "btn_close");
        assertEquals(Arrays.asList("5.0", "3.0", "cancel"), rated);
        assertEquals(1, ReviewManager.getLaunches().size());
    }

    @Test
    public void ratingWithoutReviewInfoOpensTheStoreOrItsWebPage() {
        login();
        rate(5, "btn_evaluat");
        // Without the store app installed, five stars starts a market intent aimed at the store
        // package, and no in-app review is launched.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending market://details?id=com.syrelia.sdk", store.getPackage() + " " + store.getDataString());
        assertTrue(ReviewManager.getLaunches().isEmpty());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "com.example.browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, only intents the package manager resolves can start. The
        // browser is registered for the web URL alone, so evaluateByStore is expected to land on
        // the web store page.
        shadowOf(activity.getApplication()).checkActivities(true);
        MSSdk.evaluateByStore(activity, "com.example.game");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void ratingOffOnlyTellsTheGameUnopened() {
        // With assess_ctrl set to 0, showRating only calls onUnopened and shows no evaluation
        // dialog.
        SdkServer.setConfig("assess_ctrl", "0");
        login();
        showRating();
        assertEquals(Arrays.asList("unopened"), rated);
        assertFalse(ShadowDialog.getLatestDialog() instanceof EvaluationDialog);
    }

    @Test
    public void groupPagesComeFromTheManifestAndTheFacebookApp() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("com.facebook.PAGE_ID", "4242");
        meta.putString("com.facebook.PAGE_URL", "https://facebook.example/game");
        meta.putString("com.discord.PAGE_URL", "https://discord.example/game");
        // The page id and URLs are placed in the application's manifest metadata, which
        // openGroupPage reads.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        sdk.openGroupPage(activity, LoginType.facebook);
        assertOpened("https://facebook.example/game");
        sdk.openGroupPage(activity, LoginType.discord);
        assertOpened("https://discord.example/game");
        sdk.RequestOpenFaceBook(activity, "https://facebook.example/post");
        assertOpened("https://facebook.example/post");
        installApp("com.facebook.katana");
        sdk.openGroupPage(activity, LoginType.facebook);
        assertOpened("fb://page/4242");
        sdk.RequestOpenFaceBook(activity, "https://facebook.example/post");
        assertOpened("fb://facewebmodal/f?href=https://facebook.example/post");
    }

    private void assertOpened(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Action and data are compared as one string, so a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " " + url, intent.getAction() + " " + intent.getDataString());
    }

    @Test
    public void navBarHidesAfterResultsInSdkPagesAndWhenTheKeyboardCloses() {
        // With hiding off, start leaves the activity's flags at 0; turning it on before login
        // gives IMMERSIVE.
        sdk.setIsNeedHideNav(false);
        start();
        assertEquals(0, navFlags(activity));
        sdk.setIsNeedHideNav(true);
        login();
        assertEquals(IMMERSIVE, navFlags(activity));

        MSSdk.openFeedback(activity);
        MSActivity page = Robolectric.buildActivity(MSActivity.class, assertPage(102, customerUrl())).setup().get();
        View decor = page.getWindow().getDecorView();
        assertEquals(IMMERSIVE, navFlags(page));
        // Clearing the flags and reporting the change is expected to make the SDK page hide the
        // navigation bar again.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, navFlags(page));

        // Robolectric's visible window frame is the display: the keyboard takes half of it.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = decor.getHeight();
        // The flags are cleared first so the later return to IMMERSIVE can be seen. Halving the
        // display height acts as an open keyboard, and the page is then expected to leave the
        // flags at 0. Restoring the height and laying out again brings back IMMERSIVE.
        decor.setSystemUiVisibility(0);
        display.setHeight(height / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, navFlags(page));
        display.setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(IMMERSIVE, navFlags(page));
    }
}
