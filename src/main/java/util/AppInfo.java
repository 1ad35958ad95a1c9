package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's version and name, read from its package.
 */
public class AppInfo {

    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The app's version code; 0 when it cannot be read.
     */
    public static int getVersion(Context context) {
        try {
            return packageInfo(context).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The app's version name; null when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return packageInfo(context).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The app's label as the launcher shows it.
     */
    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        return String.valueOf(context.getApplicationInfo().loadLabel(pm));
    }
}
