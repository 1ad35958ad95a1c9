/*
 * Resizes an activity's content view when the soft keyboard covers part of the window. On every
 * global layout it measures the visible window frame. When more than a quarter of the root height
 * is hidden, the content is shrunk to the visible height. Otherwise the content takes the full
 * root height and the navigation bar is hidden again.
 */
package com.syrelia.sdk.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.syrelia.sdk.MSSdk;

public class SoftKeyboardLayoutHelper {
    private View contentView;
    private FrameLayout.LayoutParams contentParams;

    public static void attach(Activity activity) {
        new SoftKeyboardLayoutHelper(activity);
    }

    private Activity activity;

    private SoftKeyboardLayoutHelper(Activity activity) {
        this.activity = activity;
        // The content frame must already hold a view, so attach has to be called after
        // setContentView.
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });

        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int lastVisibleHeight;

    private void adjustLayout() {
        int visibleHeight = computeVisibleHeight();
        if (visibleHeight != lastVisibleHeight) {
            int rootViewHeight = contentView.getRootView().getHeight();
            int heightDifference = rootViewHeight - visibleHeight;
            // Example: root 2000 px and visible 1200 px give a difference of 800, above 500, so
            // the height becomes 1200; with visible 1900 the difference of 100 restores 2000.
            if (heightDifference > rootViewHeight / 4) {
                contentParams.height = rootViewHeight - heightDifference;
            } else {
                contentParams.height = rootViewHeight;
                MSSdk.getInstance().hideNav(activity);
            }
            contentView.requestLayout();
            // Stored after the layout request so that later layout passes with the same visible
            // height do nothing.
            lastVisibleHeight = visibleHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
