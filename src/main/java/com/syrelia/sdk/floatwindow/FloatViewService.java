/*
 * A bound service that owns a single FloatView, created in onCreate from MSSdk.mContext and
 * destroyed in onDestroy. Clients get the service through LocalBinder. Show, hide and dot requests
 * are posted as messages to the service's handler and applied to the view there, while the open*
 * calls go straight to the view. Every path checks for a null view, so requests do nothing after
 * destroyFloat or a failed construction.
 */
package com.syrelia.sdk.floatwindow;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.syrelia.sdk.MSSdk;

public class FloatViewService extends Service {
    private FloatView floatView;

    /**
     * floatView is set to null even when it was already null, so later handler messages and open
     * calls are ignored.
     */
    public void destroyFloat() {
        if (floatView != null) {
            floatView.destroy();
        }
        floatView = null;
    }

    public void hideFloat() {
        handler.sendEmptyMessage(hideMessage);
    }

    public class LocalBinder extends Binder {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, but every binder hands out this same service
        // instance.
        return new LocalBinder();
    }

    /**
     * The four codes are 11111 (show), 11110 (hide), 12221 (show dot) and 12220 (hide dot); they
     * must stay distinct for the handler's chain of ifs.
     */
    private final int showMessage = 11111;
    private final int hideMessage = showMessage - 1;
    private final int showDotMessage = showMessage + 1110;
    private final int hideDotMessage = showDotMessage - 1;

    // handles the UI events on the main thread
    // message.what is the sign of the key event
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @SuppressLint("DefaultLocale")
        @Override
        public void handleMessage(Message msg)
        {
            try {
                // Messages that arrive after destroyFloat, or after construction failed, are
                // dropped here.
                if (floatView == null) return;
                int msgId = msg.what;
                if (msgId == showMessage)
                {
                    floatView.show();// show the float view
                }
                else if (msgId == hideMessage)
                {
                    floatView.hide();// hide the float view
                }
                else if (msgId == showDotMessage) {
                    floatView.showDot(true);
                }
                else if (msgId == hideDotMessage) {
                    floatView.showDot(false);
                }
            }
            catch (Exception e)
            {
                // Any view error is printed and ignored so the service's handler keeps running.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If construction throws, floatView stays null and show, hide and open requests do nothing.
            floatView = new FloatView(MSSdk.mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyFloat();
    }


    public void openUserCenter() {
        if (floatView != null) floatView.openUserCenter();
    }

    public void openFeedback() {
        if (floatView != null) floatView.openFeedback();
    }

    public void openFs() {
        if (floatView != null) floatView.openFs();
    }

    public void showDot(boolean b) {
        if(b){
            handler.sendEmptyMessage(showDotMessage);
        }else{
            handler.sendEmptyMessage(hideDotMessage);
        }
    }

    public void showFloat() {
        handler.sendEmptyMessage(showMessage);
    }
}
