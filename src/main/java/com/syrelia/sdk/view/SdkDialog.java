/*
 * Non-cancelable Dialog themed by the "CustomDialog" style found by name. It hides the MSSdk float
 * while showing a view and shows the float again on dismiss. getInstance keeps one shared dialog
 * built from the first context passed; create returns a new one on each call.
 */
package com.syrelia.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.syrelia.sdk.MSSdk;

public class SdkDialog extends Dialog {
    public int state = 0;
    private static SdkDialog instance;

    public SdkDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCancelable(false);
    }

    public static SdkDialog getInstance(Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // Later calls ignore their context and return the dialog tied to the first one.
        if (instance == null) {
            instance = new SdkDialog(context, resources.getIdentifier("CustomDialog", "style", packageName));

        }
        return instance;
    }

    public static SdkDialog create(Context context){
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        return  new SdkDialog(context, resources.getIdentifier("CustomDialog", "style", packageName));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after every dismiss, so the float reappears whichever caller closes the dialog.
        MSSdk.getInstance().showFloat();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showView(View view) {
        MSSdk.getInstance().hideFloat();
        // If setContentView or show throws, the float is restored here, since dismiss will not run
        // to do it.
        try {
            setContentView(view);
            show();
        } catch (Exception e) {
            MSSdk.getInstance().showFloat();
        }
    }
}
