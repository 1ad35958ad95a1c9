/*
 * Shows the agreement text for the given type. onCreate inflates the mf_dialog_agreement layout
 * found by name and sizes the window to 360dp wide and 90% of the display height. It then fetches
 * the text with AccountRequests.getNotice and renders it as HTML into tv_content. The confirm
 * button only dismisses the dialog.
 */
package com.syrelia.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import sdk.api.AccountRequests;

import response.ResponseCallback;

import util.DensityUtil;
import util.Logger;

/**
 * Shows the agreement of the given type, fetched as HTML. The context must be an Activity, because the
 * constructor casts it.
 */
public class AgreementDialog extends Dialog {
    private static final String TAG = "AgreementDialog";
    private Activity activity;
    private String type;
    private TextView contentView;

    public AgreementDialog(Context context, String type) {
        // The theme is found by its style name "AgreementDialog"; if no such style exists,
        // getIdentifier yields 0.
        this(context, context.getResources().getIdentifier("AgreementDialog", "style", context.getPackageName()), type);
    }

    public AgreementDialog(Context context, int themeResId, String type) {
        super(context, themeResId);
        this.activity = (Activity) context;
        this.type = type;
    }

    private void loadContent() {
        AccountRequests.getNotice(type, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                Logger.i(TAG, data);
                contentView.setText(Html.fromHtml(data), TextView.BufferType.EDITABLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();
        View view = LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_dialog_agreement", "layout", packageName), null);
        setContentView(view);
        // The activity's display size gives the height, for example a display 2000 px tall yields
        // a window 1800 px tall.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        Window window = getWindow();
        if (window != null)
            window.setLayout(DensityUtil.dip2px(getContext(), 360), (int) (point.y * 0.9));

        contentView = view.findViewById(resources.getIdentifier("tv_content", "id", packageName));
        Button confirmButton = view.findViewById(resources.getIdentifier("btn_confirm", "id", packageName));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Must run after contentView is found, because the success callback writes the fetched
        // HTML into it.
        loadContent();
    }
}
