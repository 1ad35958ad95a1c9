package params;

import android.content.Context;

import http.Interceptor;

import java.util.Map;

import sdk.api.SdkConfig;

import util.AppInfo;

/**
 * While enabled, adds the common params that a request does not carry yet: app_id, device_type,
 * version and sdk_version (the fields of the init request).
 */
public class ParamInterceptor extends Interceptor {

    private final Context context;
    public ParamInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public void intercept(Map<String, Object> params) {
        if (!params.containsKey("app_id"))
            params.put("app_id", SdkConfig.appId);
        if (!params.containsKey("device_type"))
            params.put("device_type", "0");
        if (!params.containsKey("version"))
            params.put("version", AppInfo.getVersion(context));
        if (!params.containsKey("sdk_version"))
            params.put("sdk_version", SdkConfig.sdkVersion);
    }
}
