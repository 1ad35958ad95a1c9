/*
 * Passes a queued request's outcome to a ResponseCallback for endpoints that wrap their payload in
 * the ApiResponse envelope. It shows the shared progress dialog in b(int) and dismisses it in
 * a(int) and on failure, but only once RequestManager is idle. A success envelope forwards its
 * data string. Any other status goes to onFailure with the message code, data and message.
 */
package response;

import b0.c_2;
import b0.h_2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.syrelia.sdk.MSSdk;

import net.RequestManager;

import util.Logger;

public class JsonResponseHandler implements c_2<String> {

    private ResponseCallback callback;

    public JsonResponseHandler(ResponseCallback callback) {
        this.callback = callback;
    }


    @Override
    public void a(int index, h_2<String> response) {
        String json = response.a();
        Logger.debug("Response", json);
        ApiResponse<String> apiResponse;
        try {
            apiResponse = JSON.parseObject(json, new TypeReference<ApiResponse<String>>() {
            });
        } catch (Exception ex) {
            // -99 with an empty message marks text that is not a valid envelope.
            callback.onFailed(-99, "");
            return;
        }
        // An empty body parses to null and is reported the same way.
        if (apiResponse == null) {
            callback.onFailed(-99, "");
            return;
        }
        if (apiResponse.status != null && apiResponse.status.equals("success")) {
            // data is a String, so this picks onSuccess(String), which checks the signature before
            // the typed onSuccess runs.
            callback.onSuccess(apiResponse.data);
        } else {
            callback.onFailure(index,apiResponse.messageCode,apiResponse.data,apiResponse.message);
        }
    }

    @Override
    public void b(int index, h_2<String> response) {
        if (MSSdk.mProgressDialog != null && RequestManager.getInstance().isIdle()) {
            MSSdk.mProgressDialog.dismiss();
        }
        callback.onFailed(index, response.a());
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
