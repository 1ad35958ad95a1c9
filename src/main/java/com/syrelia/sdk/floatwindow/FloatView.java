/*
 * Shows a draggable floating button in its own application window, with a pop-up menu for the user
 * center, a fan page, feedback and logout. Dragging moves the window through layoutParams.x and y,
 * and on release the button snaps to the left edge (x = 0) or the right edge (x = screenWidth);
 * layoutForSide then realigns the logo and menu for that side. A shared Timer runs a TimerTask
 * that posts fadeOutMessage to the main-thread handler, which tucks the logo half off the edge,
 * sets alpha to 0.7 and closes the menu. A touch cancels the pending task and a release schedules
 * a new one. The constructor adds the window at once and leaves it hidden until show(); destroy()
 * removes the window and stops the timer.
 */
package com.syrelia.sdk.floatwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.floatview.LogoImageView;
import com.syrelia.sdk.view.MSActivity;

import java.util.Timer;
import java.util.TimerTask;

import sdk.api.SdkConfig;
import config.HostConfig;
import model.SdkConstants;
import ui.ResourceUtil;
import app.resources.ResourceLookup;
import util.AppInfo;
import util.DensityUtil;
import util.PrefsStore;

@SuppressLint("NewApi")
public class FloatView extends FrameLayout implements View.OnTouchListener {
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout menu;

    private int screenWidth, screenHeight;// 屏幕的宽度，高度
    private LogoImageView logoImage;
    private float touchDownX, touchDownY;// 刚开始点击时的x，y坐标

    /**
     * Set by scheduleAutoHide and cleared by the fade-out handler, so only the first timer tick
     * after scheduling fades the button; the later 3 s ticks find it false and do nothing.
     */
    private boolean hideScheduled;
    /**
     * Set once a move passes the 3 px threshold and reset on ACTION_DOWN; the layout's click
     * listener reads it so that releasing a drag does not also toggle the menu.
     */
    private boolean dragging;// 是否在拖动
    private Timer timer;
    private TimerTask hideTask;
    /**
     * Message codes for the handler below; the timer thread posts them instead of touching views
     * itself.
     */
    private final int fadeOutMessage = 100;
    private final int clearFirstShowMessage = 101;
    private TextView fsView, changeView, accountView;
    private FrameLayout feedbackView;
    private ImageView feedbackRedDot;
    private FrameLayout floatContainer;

    /**
     * Java runs the field initializers for warnText and edgeOffset before this body, so these
     * assignments replace "" and 0; during init edgeOffset is still 0.
     */
    public FloatView(Context context) {
        super(context);
        init(context);
        warnText = ResourceLookup.getStringRes("warn_notice", context);
        edgeOffset = DensityUtil.dip2px(context, 48f);
    }

    /**
     * Requires a non-null timer, so it works only between init and destroy. The first tick comes
     * after 6000 ms and then one every 3000 ms. Each tick only posts fadeOutMessage, because
     * TimerTask.run executes on the timer's background thread.
     */
    private void scheduleAutoHide() {
        hideScheduled = true;
        if (hideTask != null) {
            try {
                hideTask.cancel();
                hideTask = null;
            } catch (Exception ignore) {
            }
        }
        hideTask = new TimerTask() {
            public void run() {
                Message message = handler.obtainMessage();
                message.what = fadeOutMessage;
                handler.sendMessage(message);

            }
        };

        if (hideScheduled) {
            timer.schedule(hideTask, 6000, 3000);
        }
    }

    /**
     * Scrolls the logo's content by half of edgeOffset (48 dp) toward the docked edge: a negative
     * scrollBy moves content right and a positive one moves it left. For example, at density 2
     * edgeOffset is 96 and the logo shifts 48 px. scrollBy adds to the current scroll; resetScroll
     * on ACTION_DOWN undoes it.
     */
    private void peekFromEdge() {
        if (onRightEdge) {
            logoImage.scrollBy(-edgeOffset / 2, 0);
        } else {
            logoImage.scrollBy(edgeOffset / 2, 0);
        }
    }

    private void resetScroll() {
        logoImage.scrollTo(0, 0);
    }

    private boolean onRightEdge = false;

    /**
     * Cleared by show(), and again by clearFirstShowMessage 3 s later.
     */
    private boolean firstShow = true;

    public void show() {
        // Returning early while visible keeps repeated calls from restarting the auto-hide timer.
        if (getVisibility() == View.VISIBLE) {
            return;
        }
        setVisibility(View.VISIBLE);
        // Only the first show restores full alpha and starts auto-hide; later calls just reveal
        // the view with the alpha and scroll that the last fade left.
        if (firstShow) {
            layoutParams.alpha = 1;
            windowManager.updateViewLayout(this, layoutParams);
            scheduleAutoHide();
            firstShow = false;
            timer.schedule(new TimerTask() {
                public void run() {
                    handler.sendEmptyMessage(clearFirstShowMessage);
                }
            }, 3000);
        }
    }

    /**
     * 竖屏--->横屏，横屏--->竖屏会触发此方法
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Re-reads the screen size after rotation. In either orientation, a button docked right is
        // moved to the new screenWidth so it stays on the right edge, while one docked left keeps
        // its x; y is kept unchanged in both cases.
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        int ox = layoutParams.x;
        int oy = layoutParams.y;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (onRightEdge)
                {
                    layoutParams.x = screenWidth;
                    layoutParams.y = oy;
                }
                else{
                    layoutParams.x = ox;
                    layoutParams.y = oy;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (onRightEdge)
                {
                    layoutParams.x = screenWidth;
                    layoutParams.y = oy;
                }
                else
                {
                    layoutParams.x = ox;
                    layoutParams.y = oy;
                }
                // 竖屏
                break;
            default:
                break;
        }
        windowManager.updateViewLayout(this, layoutParams);
    }

    // 开始时的坐标和结束时的坐标（相对于自身控件的坐标）
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        cancelAutoHide();// 在移动过程中，会话不应该消失。
        // Raw coordinates are relative to the screen, which is the same space as layoutParams.x/y
        // because the window gravity is TOP|LEFT.
        int mStartX = (int) event.getRawX();// 获取相对屏幕的坐标，即以屏幕左上角为原点
        int mStartY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The finger's offset inside the view is kept so that the view does not jump under
                // the finger while it is dragged.
                touchDownX = event.getX();// 获取相对View的坐标，即以此View左上角为原点
                touchDownY = event.getY();
                // Undoes the edge peek and the 0.7 alpha so the button is fully visible while
                // touched.
                resetScroll();
                layoutParams.alpha = 1;
                windowManager.updateViewLayout(this, layoutParams);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX();
                float dy = event.getY();
                // 获取在移动时相对本身View的坐标
                if (Math.abs(touchDownX - dx) > 3 || Math.abs(touchDownY - dy) > 3) {
                    // 增加偏移量,与手指保持一致
                    dragging = true;
                    // The window origin is the raw finger position minus the in-view offset; for
                    // example, a touch at (20, 30) inside the view with raw (500, 800) gives x =
                    // 480, y = 770.
                    layoutParams.x = (int) (mStartX - touchDownX);
                    layoutParams.y = (int) (mStartY - touchDownY);
                    windowManager.updateViewLayout(this, layoutParams);
                    menu.setVisibility(View.GONE);
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps at half the width: with screenWidth 1080, x = 540 docks right and x = 539
                // docks left. The second condition is the exact complement, so one branch always
                // runs.
                if (layoutParams.x >= screenWidth / 2) {
                    layoutParams.x = screenWidth;
                    onRightEdge = true;
                    logoImage.dockRight();
                } else if (layoutParams.x < screenWidth / 2) {
                    onRightEdge = false;
                    layoutParams.x = 0;
                    logoImage.dockLeft();
                }
                layoutForSide(onRightEdge);
                scheduleAutoHide();
                windowManager.updateViewLayout(this, layoutParams);
                touchDownX = touchDownY = 0;
                break;
        }
        // Returning false lets the view's normal touch handling go on, so the layout's click
        // listener still receives taps.
        return false;
    }

    @SuppressLint("InflateParams")
    private void init(final Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        layoutParams = new WindowManager.LayoutParams();
        // FLAG_NOT_FOCUSABLE keeps key input and input focus with the app's own window while the
        // button floats above it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;

        if (SdkConfig.hideNavEnabled) {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        } else {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Replaces the height read from DisplayMetrics just above with the display's getHeight
        // value; this is the value the starting y uses.
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        layoutParams.x = 0;
        // Starts docked left at half the screen height, matching onRightEdge's default of false.
        layoutParams.y = screenHeight / 2;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The content must be attached before the window is added so that WRAP_CONTENT can size
        // the window.
        addView(createView(context));
        windowManager.addView(this, layoutParams);
        this.timer = new Timer();
        // The button starts hidden; show relies on this to run its first-show branch.
        hide();
    }

    private void removeFromWindow() {
        try {
            // WindowManager throws if this view is not attached; that exception is printed and
            // ignored, so the method can run more than once.
            windowManager.removeView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only cancels the pending task; hideScheduled is left as it is, so a fadeOutMessage that was
     * already posted still applies.
     */
    private void cancelAutoHide() {
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
    }

    private String warnText = "";
    private int edgeOffset = 0;

    public void openFeedback() {
        String url = HostConfig.customerService;
        // An empty URL shows the warn_notice text instead of opening anything.
        if (!url.equals("")) {
            String token = PrefsStore.getInstance(context).getString("token");
            // MSActivity receives a mode code in extra "V" and the page URL in extra "R".
            Intent feedbackIntent = new Intent(getContext(), MSActivity.class);
            // The query string depends on SdkConstants.csCtrl: "0" sends the stored token,
            // anything else sends app and user fields.
            if ("0".equals(SdkConstants.csCtrl)) {
                feedbackIntent.putExtra("V", 102);
                feedbackIntent.putExtra("R", HostConfig.customerService + "?app_id=" + SdkConfig.appId + "&token=" + token + "&device_type=0");
            } else {
                feedbackIntent.putExtra("V", 1021);
                // Free-text fields go through Uri.encode so spaces or '&' do not break the query;
                // appId and uuid are added unencoded.
                feedbackIntent.putExtra("R", HostConfig.customerService + "?app_id=" + SdkConfig.appId + "&app_name=" + Uri.encode(AppInfo.getAppName(getContext())) + "&sname=" + Uri.encode(SdkConfig.serverName) + "&role=" + Uri.encode(SdkConfig.roleName) + "&uid=" + SdkConfig.uuid + "&username=" + Uri.encode(SdkConfig.username));
            }
            // NEW_TASK is required because getContext() may not be an Activity.
            feedbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(feedbackIntent);
            // Hides the button once the page is launched.
            hide();
        } else {
            Toast.makeText(MSSdk.mContext, warnText, Toast.LENGTH_SHORT).show();
        }
    }

    public void openFs() {
        // Same launch pattern as openFeedback, with the page URL passed as is and no query string.
        String url = HostConfig.facebookPage;
        if (!url.equals("")) {
            Intent fsIntent = new Intent(getContext(), MSActivity.class);
            fsIntent.putExtra("V", 102);
            fsIntent.putExtra("R", HostConfig.facebookPage);
            fsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fsIntent);
            hide();
        } else {
            Toast.makeText(MSSdk.mContext, warnText, Toast.LENGTH_SHORT).show();
        }
    }

    public void openUserCenter() {
        String url = HostConfig.userCenter;
        if (!url.equals("")) {
            // Reads the token through MSSdk.mContext, whereas openFeedback reads it through this
            // view's context.
            String token = PrefsStore.getInstance(MSSdk.mContext).getString("token");
            Intent fs = new Intent(getContext(), MSActivity.class);
            fs.putExtra("V", 102);
            fs.putExtra("R", HostConfig.userCenter + "?token=" + token + "&device_type=0&app_id=" + SdkConfig.appId);
            fs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fs);
            hide();
        } else {
            Toast.makeText(MSSdk.mContext, warnText, Toast.LENGTH_SHORT).show();
        }
    }


    // 创建浮动窗口的视图
    @SuppressLint("InflateParams")
    private View createView(final Context context) {
        // Layout and view IDs are looked up by name through ResourceUtil, so the XML must define
        // each name used here.
        View layout = LayoutInflater.from(context).inflate(
                ResourceUtil.getLayoutId(context, "mf_widget_float_view"), null);
        floatContainer = (FrameLayout) layout.findViewById( ResourceUtil.getViewId(context, "mf_float_view"));
        logoImage = (LogoImageView) layout.findViewById(ResourceUtil.getViewId(context, "mf_float_view_icon_imageView"));
        // When enabled, replaces the layout's default icon with the bz_logo drawable.
        if (HostConfig.showBrandLogo) {
            int resLogo = ResourceUtil.getDrawableId(context, "bz_logo");
            logoImage.setImageResource(resLogo);
        }

        menu = (LinearLayout) layout.findViewById(ResourceUtil.getViewId(context, "ll_menu"));
        accountView = (TextView) layout.findViewById(ResourceUtil.getViewId(context, "tv_account"));
        accountView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.setVisibility(View.GONE);
                openUserCenter();
            }
        });


        fsView = (TextView) layout.findViewById(ResourceUtil.getViewId(context, "tv_fs"));
        fsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openFs();
                menu.setVisibility(View.GONE);
            }
        });


        feedbackRedDot = (ImageView) layout.findViewById(ResourceUtil.getViewId(context, "feedback_red_message"));
        feedbackView = (FrameLayout) layout.findViewById(ResourceUtil.getViewId(context, "tv_feedback"));
        feedbackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening feedback also clears the unread dot on both the logo and the menu.
                openFeedback();
                menu.setVisibility(View.GONE);
                showDot(false);
            }
        });

        changeView = (TextView) layout.findViewById(ResourceUtil.getViewId(context, "tv_change"));
        changeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                logout();
                menu.setVisibility(View.GONE);
            }
        });

        // The touch listener drags the button and the click listener toggles the menu; the click
        // listener still fires because onTouch returns false.
        layout.setOnTouchListener(this);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dragging) {
                    if (menu.getVisibility() == View.VISIBLE) {
                        menu.setVisibility(View.GONE);
                    } else {
                        menu.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // An UNSPECIFIED measure gives the layout its natural size before the window is added.
        int width = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        int height = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        layout.measure(width, height);
        showDot(false);
        return layout;
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case fadeOutMessage:
                    // The check makes the periodic ticks, and the message that hide() posts, do
                    // nothing unless a hide is pending.
                    if (hideScheduled) {
                        hideScheduled = false;
                        peekFromEdge();
                        layoutParams.alpha = 0.7f;
                        windowManager.updateViewLayout(FloatView.this, layoutParams);
                        layoutForSide(onRightEdge);
                        menu.setVisibility(View.GONE);
                    }
                    break;
                case clearFirstShowMessage:
                    firstShow = false;
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private void logout() {

        MSSdk.getInstance().Logout(context);
    }

    /**
     * Posts a fade-out, which applies only if a hide was scheduled, and then cancels the pending
     * timer task so it does not fire while hidden.
     */
    public void hide() {
        setVisibility(View.GONE);
        Message me = handler.obtainMessage();
        me.what = fadeOutMessage;
        handler.sendMessage(me);
        cancelAutoHide();
    }

    /**
     * Marks both the logo and the feedback menu item. INVISIBLE rather than GONE keeps the menu
     * item's size unchanged.
     */
    public void showDot(boolean b) {
        logoImage.setIsShowDot(b);
        if (b) {
            feedbackRedDot.setVisibility(VISIBLE);
        } else {
            feedbackRedDot.setVisibility(INVISIBLE);
        }
        this.invalidate();
    }

    /**
     * The 52 dp gap goes to the right of changeView when docked right and to the left of
     * accountView when docked left; every other side gets 4 dp (at density 2, 104 px versus 8 px).
     * Only the left branch also resets the logo's margins.
     */
    private void layoutForSide(boolean onRightEdge) {
        if (onRightEdge) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logoImage.getLayoutParams();
            lp.gravity = Gravity.RIGHT;
            logoImage.setLayoutParams(lp);
            lp = (FrameLayout.LayoutParams) floatContainer.getLayoutParams();
            lp.gravity = Gravity.RIGHT;
            floatContainer.setLayoutParams(lp);
            int smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            int highMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) accountView.getLayoutParams();
            lp2.rightMargin = smallMargin;
            lp2.leftMargin = smallMargin;
            accountView.setLayoutParams(lp2);
            lp2 = (LinearLayout.LayoutParams) changeView.getLayoutParams();
            lp2.rightMargin = highMargin;
            lp2.leftMargin = smallMargin;
            changeView.setLayoutParams(lp2);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logoImage.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            lp.gravity = Gravity.LEFT;
            logoImage.setLayoutParams(lp);
            lp = (FrameLayout.LayoutParams) floatContainer.getLayoutParams();
            lp.gravity = Gravity.LEFT;
            floatContainer.setLayoutParams(lp);
            int smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            int highMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) accountView.getLayoutParams();
            lp2.rightMargin = smallMargin;
            lp2.leftMargin = highMargin;
            accountView.setLayoutParams(lp2);
            lp2 = (LinearLayout.LayoutParams) changeView.getLayoutParams();
            lp2.rightMargin = smallMargin;
            lp2.leftMargin = smallMargin;
            changeView.setLayoutParams(lp2);
        }
    }

    /**
     * Teardown order: hide, detach the window, cancel the task and stop the timer; the hide() call
     * posts a fade message, which the last step removes. Afterwards timer is null and
     * scheduleAutoHide needs it, so create a new FloatView instead of showing this one again.
     */
    public void destroy() {
        hide();
        removeFromWindow();
        cancelAutoHide();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            // drop the pending fade-out so it does not touch the removed view
            handler.removeMessages(fadeOutMessage);
        } catch (Exception e) {

        }

    }
}
