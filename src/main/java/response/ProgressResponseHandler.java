/*
 * Hands the reply text unchanged to ResponseCallback.onSuccess(String) for parsing and signature
 * checking, with none of JsonResponseHandler's envelope unwrapping. It shows the shared progress
 * dialog in b(int) and dismisses it once RequestManager is idle.
 */
package response;

import b0.c_2;
import b0.h_2;

import com.syrelia.sdk.MSSdk;

import net.RequestManager;

public class ProgressResponseHandler implements c_2<String> {

    private ResponseCallback callback;

    public ProgressResponseHandler(ResponseCallback callback) {
        this.callback = callback;
    }


    @Override
    public void a(int index, h_2<String> response) {
        callback.onSuccess(response.a());
    }

    @Override
    public void b(int index, h_2<String> response) {
        // The callback runs before the dialog check, so it sees the dialog still open.
        callback.onFailed(index, response.a());
        if (MSSdk.mProgressDialog != null && MSSdk.mProgressDialog.isShowing() && RequestManager.getInstance().isIdle()) {
            MSSdk.mProgressDialog.dismiss();
        }
    }

    @Override
    public void b(int index) {
        if (MSSdk.mProgressDialog != null && !MSSdk.mProgressDialog.isShowing()) {
            MSSdk.mProgressDialog.show();
        }
    }

    @Override
    public void a(int index) {
        if (MSSdk.mProgressDialog != null && RequestManager.getInstance().isIdle()) {
            MSSdk.mProgressDialog.dismiss();
        }
    }
}
