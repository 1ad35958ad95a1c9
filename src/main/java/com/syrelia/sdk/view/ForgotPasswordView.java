/*
 * Shows a password-reset form inside the host MSActivity. init inflates the layout by resource
 * name, caches the email field and the two button ids, and registers this view as their click
 * listener. onClick matches the clicked id against those cached ids. The back button swaps in a
 * fresh LoginView. The reset button sends the typed email through AccountRequests.resetPassword
 * and, on success, shows a toast and returns to LoginView.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrelia.sdk.MSSdk;

import response.ResponseCallback;
import sdk.api.AccountRequests;

public class ForgotPasswordView extends LinearLayout implements
		View.OnClickListener {
	private View rootView;
	private MSActivity activity;
    private EditText emailInput;
    private int findPasswordId;
    private int backId;
    private Context context;
      private Resources resources;
    private String packageName;

    public ForgotPasswordView(Context context) {
		super(context);
        this.context = context;
		// The cast throws ClassCastException for any other Context, so callers must pass the
		// hosting MSActivity.
		activity = (MSActivity) context;
		// init runs last because it reads the context field set just above.
		init();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == backId) {
			activity.showView(new LoginView(activity, MSSdk.getInstance().getFbIconResId(), MSSdk.getInstance().getVisiterIconResId()));
		} else if (v.getId() == findPasswordId) {
			AccountRequests.resetPassword(emailInput.getText().toString(), new ResponseCallback<String>() {
                @Override
                public void onFailed(int code, String message) {
                    // Appending "" turns a null message into the text "null" rather than passing
                    // null to makeText.
                    Toast.makeText(getContext(),message+"",Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String s) {
                    // getIdentifier yields a string resource id here, so makeText takes its
                    // int-resource overload; an unknown name gives 0.
                    Toast.makeText(getContext(), resources.getIdentifier("mf_send_email_success", "string", packageName), Toast.LENGTH_LONG).show();
                    activity.showView(new LoginView(activity, MSSdk.getInstance().getFbIconResId(), MSSdk.getInstance().getVisiterIconResId()));
                }
            });
		}
	}

	public void init() {
        resources = context.getResources();
        packageName = context.getPackageName();

        // Ids are looked up by name at runtime, so the layout must define views named find_psw,
        // back and email; onClick compares against these cached ints.
        findPasswordId = resources.getIdentifier("find_psw", "id", packageName);
        backId = resources.getIdentifier("back", "id", packageName);
        int forgetPasswordLayout = resources.getIdentifier("mf_forgot_password_layout", "layout", packageName);
        // Inflating with this as parent attaches the layout under this LinearLayout and returns
        // this view, so later findViewById calls search the inflated tree.
        rootView = LayoutInflater.from(context).inflate(forgetPasswordLayout, this);
        int emailId = resources.getIdentifier("email", "id", packageName);
        emailInput = (EditText) rootView.findViewById(emailId);
      rootView.findViewById(backId).setOnClickListener(this);
        rootView.findViewById(findPasswordId).setOnClickListener(this);

    }

}
