// Stand-in for Play Core's ReviewManager. requestReviewFlow gives a ReviewInfo when the Play Store
// app (com.android.vending) is installed on the device and fails otherwise; launchReviewFlow
// records the launch (a test reads it with getLaunches) and succeeds. Both complete later on the
// main looper.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ReviewManager {
    private static final List<Activity> launches = new ArrayList<>();

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        final ReviewTask<ReviewInfo> task = new ReviewTask<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.getPackageManager().getPackageInfo("com.android.vending", 0);
                    task.succeed(new ReviewInfo());
                } catch (PackageManager.NameNotFoundException e) {
                    task.fail(new Exception("The Play Store app is not installed", e));
                }
            }
        });
        return task;
    }

    public Task<Void> launchReviewFlow(final Activity activity, ReviewInfo reviewInfo) {
        final ReviewTask<Void> task = new ReviewTask<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (launches) {
                    launches.add(activity);
                }
                task.succeed(null);
            }
        });
        return task;
    }

    /** Test hook: the activities the review flow was launched over, oldest first. */
    public static List<Activity> getLaunches() {
        synchronized (launches) {
            return new ArrayList<>(launches);
        }
    }

    /** Test hook: forget the launches. */
    public static void clearLaunches() {
        synchronized (launches) {
            launches.clear();
        }
    }
}
