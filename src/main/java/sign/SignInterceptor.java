package sign;

import android.content.Context;

import com.syrelia.sdk.utils.Crypto;

import http.Interceptor;

import java.util.Map;

/**
 * While enabled, signs each request: the signature param is replaced by Crypto.sign over the
 * other params.
 */
public class SignInterceptor extends Interceptor {

    public SignInterceptor(Context context) {
    }

    @Override
    public void intercept(Map<String, Object> params) {
        params.remove("signature");
        params.put("signature", Crypto.sign(params));
    }
}
