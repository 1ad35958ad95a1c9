/*
 * Gives the SDK facts about the device and the app: a device id, manifest meta-data, whether given
 * packages are installed and whether traffic goes through a VPN. Every method is static.
 * getDeviceId falls back on PrefsStore for an id it generates once. isVpnActive takes its context
 * from MSSdk.mContext instead of a parameter, so it answers false until that field is set.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.syrelia.sdk.MSSdk;

import java.util.List;
import java.util.UUID;

public class DeviceUtil {

    public static String getAndroidId(Context context) {
        // Returns whatever the secure setting holds, which may be null or empty; callers that need
        // an id that is always present use getDeviceId.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Android id; when the device has none, an id made once and kept in the SDK's store.
     */
    public static String getDeviceId(Context context) {
        String androidId = getAndroidId(context);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        PrefsStore store = PrefsStore.getInstance(context);
        // The generated id is kept under "device_id" in PrefsStore's string file, so it survives
        // restarts but not a clearing of the app's data.
        String id = store.getString("device_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.putString("device_id", id);
        }
        return id;
    }

    /**
     * A value of the application's manifest meta-data as text; "" when it is not there.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Both the bundle and the entry are checked for null; String.valueOf turns a number or
            // boolean entry into its text form.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("DeviceUtil", e.getMessage());
        }
        return "";
    }

    /**
     * True when any of the packages is installed.
     */
    public static boolean isAppInstalled(Context context, List<String> packageNames) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                // Flags 0 asks for no extra package data, since only whether the lookup throws
                // matters. The loop stops at the first package found, and an empty list gives
                // false.
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        return false;
    }

    /**
     * True when the active network goes through a VPN.
     */
    public static boolean isVpnActive() {
        Context context = MSSdk.mContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // From API 23 the active network's capabilities are checked for the VPN transport; older
        // versions fall back to the legacy network type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_VPN;
    }
}
