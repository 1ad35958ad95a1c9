/*
 * Keeps at most one loading dialog in the static instance: create dismisses any existing one
 * before building a new centered, non-focusable dialog from resources looked up by name. Touches
 * outside it do not cancel it, and both show and dismiss swallow exceptions.
 */
package com.syrelia.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.WindowManager;

public class LoadingDialog extends Dialog {
    private static LoadingDialog instance=null;
    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static LoadingDialog create(Context context){
        if(instance != null)
            instance.dismiss();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        instance = new LoadingDialog(context, resources.getIdentifier("LoadingDialog", "style", packageName));
        instance.setContentView(resources.getIdentifier("mf_view_progress_dialog", "layout", packageName));
        instance.setCanceledOnTouchOutside(false);
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;
        // A non-focusable window does not take key input, which stays with the window behind it.
        instance.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return instance;
    }

    @Override
    public void dismiss() {
        // Errors such as a detached window are swallowed. The reference is cleared either way, if
        // it is to this dialog.
        try {
            super.dismiss();
        } catch (Exception localException) {}
        if (instance == this)
            instance = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {}

    @Override
    public void show() {
        try {
            // Like dismiss, a failure to show is ignored and the dialog simply does not appear.
            super.show();
        } catch (Exception localException) {}
    }
}
