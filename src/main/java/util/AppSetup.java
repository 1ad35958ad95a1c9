package util;

import android.content.Context;

import sdk.api.SdkConfig;

/**
 * App-level set-up done by MSSdk.AppInit, which may run before MFInit.
 */
public class AppSetup {

    /**
     * Opens the SDK's key store, so the once-only analytics marks that read
     * SdkConfig.prefsStore work from the app's start.
     */
    public static void init(Context context) {
        if (SdkConfig.prefsStore == null) {
            SdkConfig.prefsStore = PrefsStore.getInstance(context);
        }
    }
}
