/*
 * Shows a notice inside an SdkDialog and decides what its confirm button does from SdkConstants.
 * init configures the dialog window and inflates the layout by name. It fills the text from
 * SdkConstants.noticeContent when that is non-empty. On tap, noticeUrl decides whether a browser
 * view intent is sent, and noticeForce decides whether the dialog closes and what
 * SdkConfig.noticeEnabled becomes. Only the empty-url, "off" case continues on to MSSdk Login.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.sdk.MSSdk;

import model.SdkConstants;
import sdk.api.SdkConfig;

public class NoticeView extends RelativeLayout implements
		View.OnClickListener {

	private Context context;
	private View noticeRoot;
	private SdkDialog dialog;
	private int noticeId;
    private Resources resources;
    private String packageName;
	private TextView noticeTextView;

	public NoticeView(Context context,SdkDialog dialog) {
		super(context);
		this.context = context;
		this.dialog = dialog;
		init();
	}

	private void init() {
        resources = context.getResources();
        this.packageName = context.getPackageName();


      assert dialog.getWindow() != null;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		lp.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window pass to the windows behind
		// it.
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);

        noticeId = resources.getIdentifier("notice_suer","id",packageName);
        int loginLayout = resources.getIdentifier("floawind_notice","layout",packageName);
        noticeRoot = LayoutInflater.from(context).inflate(loginLayout, this);
        int tagId = resources.getIdentifier("modle_notice","id",packageName);
		noticeTextView = (TextView) noticeRoot.findViewById(tagId);
		if (!SdkConstants.noticeContent.equals("")){
			noticeTextView.setText(SdkConstants.noticeContent);
		}
        noticeRoot.findViewById(noticeId).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == noticeId) {
			// With no url and force "on", the progress dialog and this dialog close and
			// noticeEnabled becomes true, without starting login.
			if (SdkConstants.noticeUrl.equals("") && SdkConstants.noticeForce.equals("on")) {
				if (MSSdk.mProgressDialog.isShowing()){
					MSSdk.mProgressDialog.dismiss();
				}
				dialog.dismiss();
                SdkConfig.noticeEnabled=true;
			}else if (SdkConstants.noticeUrl.equals("") && SdkConstants.noticeForce.equals("off")) {
				if (MSSdk.mProgressDialog.isShowing()){
					MSSdk.mProgressDialog.dismiss();
				}
				dialog.dismiss();
                SdkConfig.noticeEnabled=false;
				MSSdk.getInstance().Login(context);
			}else if (!SdkConstants.noticeUrl.equals("") && SdkConstants.noticeForce.equals("on")) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(SdkConstants.noticeUrl);
				intent.setData(content_url);
				// Started from MSSdk.mContext rather than from this view's context.
				MSSdk.mContext.startActivity(intent);
                SdkConfig.noticeEnabled=true;
			}else {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(SdkConstants.noticeUrl);
				intent.setData(content_url);
				MSSdk.mContext.startActivity(intent);
				if (MSSdk.mProgressDialog.isShowing()){
					MSSdk.mProgressDialog.dismiss();
				}
				dialog.dismiss();
                SdkConfig.noticeEnabled=false;
			}

		}
	}
}
