// Stand-in for the HTTP request library's logger: while enabled, each request and its outcome go
// to android.util.Log under the tag.
package http;

import android.util.Log;

public class NetLogger {

    private static volatile boolean enabled = false;
    private static volatile String tag = "NetLogger";

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setTag(String logTag) {
        tag = logTag;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
