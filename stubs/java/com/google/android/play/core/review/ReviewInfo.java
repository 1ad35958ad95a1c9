// Stand-in for Play Core's ReviewInfo (what requestReviewFlow hands out for launchReviewFlow).
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
