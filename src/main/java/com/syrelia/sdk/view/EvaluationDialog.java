/*
 * Shows a rating dialog whose texts, buttons and rating bar are found by resource name in onCreate
 * and whose view ids are kept for onClick. The rating starts at 5 and follows the bar. Submit
 * opens the core evaluation when the rating is exactly 5 and the feedback screen otherwise, then
 * passes the rating to the listener and dismisses. Close dismisses and then calls onCancel. The
 * dialog cannot be cancelled, so these two buttons are the only way to close it.
 */
package com.syrelia.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.OnEvaluationDialogClickListener;

import util.DensityUtil;

public class EvaluationDialog extends Dialog implements View.OnClickListener {
    private String title, subtitle, content, buttonText;
    private OnEvaluationDialogClickListener listener;
    /**
     * Float compared exactly with 5 on submit, so 4.5 goes to feedback and only a full 5 goes to
     * the core evaluation.
     */
    private float rating = 5;
    private Context context;
    /**
     * Filled in onCreate with ids looked up by name; onClick compares clicked views against them.
     */
    private int submitButtonId, closeButtonId, titleViewId, contentViewId, ratingBarId;

    /**
     * The subtitle is the text shown in tv_title.
     */
    public EvaluationDialog(Context context, String title, String subtitle, String content, String buttonText, OnEvaluationDialogClickListener listener) {
        this(context, context.getResources().getIdentifier("CustomDialog", "style", context.getPackageName()), title, subtitle, content, buttonText, listener);
    }

    private EvaluationDialog(Context context, int themeResId, String title, String subtitle, String content, String buttonText, OnEvaluationDialogClickListener listener) {
        super(context, themeResId);
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
        this.listener = listener;
        this.buttonText = buttonText;
    }

    @Override
    public void onClick(View v) {
        // On submit the chosen screen opens first, then the listener gets the rating, then the
        // dialog closes.
        if (v.getId() == submitButtonId) {
            if (rating == 5) {
                MSSdk.evaluateByCore(context);
            } else {
                MSSdk.openFeedback(context);
            }
            if (listener != null)
                listener.onEvaluate(rating);
            dismiss();
        } else if (v.getId() == closeButtonId) {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getContext().getResources();
        String packageName = this.getContext().getPackageName();
        View contentView = LayoutInflater.from(this.getContext()).inflate(resources.getIdentifier("dialog_evaluation", "layout", packageName), null);
        setContentView(contentView);
        // Back presses do not close the dialog, so it closes only through the submit or close
        // button.
        this.setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Width is fixed at 280dp, converted to pixels for this device; height keeps the theme's
        // value.
        layoutParams.width = DensityUtil.dip2px(getContext(), 280);
        window.setAttributes(layoutParams);
        submitButtonId = resources.getIdentifier("btn_evaluat", "id", packageName);
        closeButtonId = resources.getIdentifier("btn_close", "id", packageName);
        titleViewId = resources.getIdentifier("tv_title", "id", packageName);
        contentViewId = resources.getIdentifier("tv_content", "id", packageName);
        ratingBarId = resources.getIdentifier("rating_bar", "id", packageName);

        TextView favorTitle = findViewById(titleViewId);
        // TextUtils.isEmpty already treats null as empty; only non-empty values replace the
        // layout's own text.
        if (subtitle != null && !TextUtils.isEmpty(subtitle)) {
            favorTitle.setText(subtitle);
        }
        TextView favorContent = findViewById(contentViewId);
        if (content != null && !TextUtils.isEmpty(content)) {
            favorContent.setText(content);
        }
        Button evaluateOk = findViewById(submitButtonId);
        if (buttonText != null && !TextUtils.isEmpty(buttonText)) {
            evaluateOk.setText(buttonText);
        }
        Button evaluateClose = findViewById(closeButtonId);
        evaluateOk.setOnClickListener(this);
        evaluateClose.setOnClickListener(this);
        RatingBar ratingBar = findViewById(ratingBarId);
        // Matches the field's starting value of 5; the listener is set afterwards, so this initial
        // value does not reach it.
        ratingBar.setRating(5);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                EvaluationDialog.this.rating = rating;
                Log.d("RATING", String.valueOf(rating));
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
