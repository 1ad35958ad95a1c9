package com.syrelia.sdk.floatview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The floating button's logo. It can draw a red dot in its top corner away from the screen edge
 * it is docked to.
 */
public class LogoImageView extends ImageView {

    private boolean showDot = false;
    private boolean dockedRight = false;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.RED);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    public void dockLeft() {
        dockedRight = false;
        invalidate();
    }

    public void dockRight() {
        dockedRight = true;
        invalidate();
    }

    public void setIsShowDot(boolean show) {
        showDot = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showDot) {
            float radius = Math.min(getWidth(), getHeight()) / 8f;
            // The view's content may be scrolled toward the edge, so the dot follows the scroll.
            float cx = getScrollX() + (dockedRight ? radius : getWidth() - radius);
            float cy = getScrollY() + radius;
            canvas.drawCircle(cx, cy, radius, dotPaint);
        }
    }
}
