/*
 * Asks for runtime permissions and reports the outcome to a callback held in a static map keyed by
 * request code, from the request until the matching result arrives. requestPermissions answers at
 * once when nothing needs asking. Otherwise the stored callback is taken out by
 * onRequestPermissionsResult, so it is called at most once.
 */
package util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests with a callback per request code. The activity passes its
 * onRequestPermissionsResult on to onRequestPermissionsResult here.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();

        /**
         * @param permissions   the permissions refused
         * @param neverAskAgain true when a refused permission can no longer be asked for
         */
        void onDenied(String[] permissions, boolean neverAskAgain);
    }

    /**
     * Static, so a callback outlives the activity that registered it; a second request with the
     * same code replaces the earlier callback.
     */
    private static final SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionCallback callback) {
        // Below API 23 permissions are granted at install, so the callback is told granted without
        // any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        callbacks.put(requestCode, callback);
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        // Removed before the callback runs, so a repeated or late result for this code is ignored.
        callbacks.remove(requestCode);
        List<String> denied = new ArrayList<>();
        boolean neverAskAgain = false;
        for (int i = 0; i < permissions.length; i++) {
            // A result array shorter than the permissions, such as an empty one from an
            // interrupted request, makes every unmatched permission count as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    neverAskAgain = true;
                }
            }
        }
        // An empty permissions array goes to onDenied with nothing denied and neverAskAgain false,
        // not to onGranted.
        if (denied.isEmpty() && permissions.length > 0) {
            callback.onGranted();
        } else {
            callback.onDenied(denied.toArray(new String[0]), neverAskAgain);
        }
    }
}
