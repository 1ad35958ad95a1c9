package response;

import b0.c_2;
import b0.h_2;

import com.syrelia.sdk.MSSdk;

import net.RequestManager;

/**
 * Never shows the progress dialog, yet a(int) and b(int, h_2) close it if showing and no request
 * is left, whichever request opened it.
 */
public class QuietResponseHandler implements c_2<String> {

    private ResponseCallback callback;

    public QuietResponseHandler(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(int index, h_2<String> response) {
        // The raw body goes to onSuccess(String) without a status check.
        callback.onSuccess(response.a());
    }

    @Override
    public void b(int index, h_2<String> response) {
        callback.onFailed(index, response.a());
        if (MSSdk.mProgressDialog != null && MSSdk.mProgressDialog.isShowing() && RequestManager.getInstance().isIdle()) {
            MSSdk.mProgressDialog.dismiss();
        }
    }

    @Override
    public void b(int index) {

    }

    @Override
    public void a(int index) {
        if (MSSdk.mProgressDialog != null && MSSdk.mProgressDialog.isShowing() && RequestManager.getInstance().isIdle()) {
            MSSdk.mProgressDialog.dismiss();
        }
    }
}
