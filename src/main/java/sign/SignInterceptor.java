package sign;

import android.content.Context;

import com.syrelia.sdk.utils.Crypto;

import http.Interceptor;

import java.util.Map;

/**
 * While enabled, signs each request: the signature param is replaced by Crypto.sign over the
 * other params.
 */
public class SignInterceptor implements Interceptor {

    private boolean enabled = true;

    public SignInterceptor(Context context) {
    }

    public SignInterceptor setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void intercept(Map<String, Object> params) {
        params.remove("signature");
        params.put("signature", Crypto.sign(params));
    }
}
