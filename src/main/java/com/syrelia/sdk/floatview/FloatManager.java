package com.syrelia.sdk.floatview;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.floatwindow.FloatView;

/**
 * The floating menu of single-activity mode: the same FloatView that FloatViewService holds, but
 * put on the game activity's window (MSSdk.mContext) without a service.
 */
public class FloatManager {

    private static FloatManager instance;

    private FloatView floatView;

    private FloatManager() {
        try {
            floatView = new FloatView(MSSdk.mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the float on MSSdk.mContext (starting hidden); getInstance returns it from then on.
     */
    public static FloatManager create() {
        instance = new FloatManager();
        return instance;
    }

    public static FloatManager getInstance() {
        return instance;
    }

    public void show() {
        if (floatView != null) {
            floatView.show();
        }
    }

    public void hide() {
        if (floatView != null) {
            floatView.hide();
        }
    }

    public void setDotVisible(boolean visible) {
        if (floatView != null) {
            floatView.showDot(visible);
        }
    }

    public void openUserCenter() {
        if (floatView != null) {
            floatView.openUserCenter();
        }
    }

    public void openFs() {
        if (floatView != null) {
            floatView.openFs();
        }
    }
}
