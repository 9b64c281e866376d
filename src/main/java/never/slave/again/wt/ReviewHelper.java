/*
 * Decides when to ask the user for an in-app review, shows the Play review flow, and keeps the
 * outcome in private shared preferences. checkAndAskForReview counts one use through
 * shouldAskForReview. Once the count passes the threshold, it calls launchReviewFlow, which first
 * fetches review info asynchronously and only then shows the flow. Two stored flags, set by
 * launchReviewFlow or openPlayStoreForReview, stop any later prompt.
 */
package never.slave.again.wt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ReviewHelper {

    private static final String TAG = "ReviewHelper";
    private ReviewManager manager;
    private Context context;
    private SharedPreferences prefs;

    private static final String PREFS_NAME = "AppReviewPrefs";
    private static final String HAS_REVIEWED_KEY = "has_reviewed";
    private static final String REVIEW_REQUESTED_KEY = "review_request_shown";

    public ReviewHelper(Context context) {
        this.context = context;
        this.manager = ReviewManagerFactory.create(context);
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean shouldAskForReview() {
        // Every call increments and stores the counter, even when the result is false, so merely
        // checking changes state. Calls one to three give 1 to 3; the fourth call gives 4, the
        // first value that passes the check below.
        int usageCount = prefs.getInt("usage_count", 0) + 1;
        prefs.edit().putInt("usage_count", usageCount).apply();

        boolean hasReviewed = prefs.getBoolean(HAS_REVIEWED_KEY, false);
        boolean alreadyRequested = prefs.getBoolean(REVIEW_REQUESTED_KEY, false);

        return !hasReviewed && !alreadyRequested && usageCount > 3;
    }

    public void launchReviewFlow(Activity activity) {
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The requested flag is set once review info arrives and before the flow is shown,
                // so dismissing the dialog still prevents another prompt.
                prefs.edit().putBoolean(REVIEW_REQUESTED_KEY, true).apply();

                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(reviewTask -> {
                    // Success marks the user as having reviewed, which also blocks every later
                    // prompt.
                    if (reviewTask.isSuccessful()) {
                        prefs.edit().putBoolean(HAS_REVIEWED_KEY, true).apply();
                        Log.d(TAG, "Review completed successfully.");
                    } else {
                        Log.d(TAG, "Review flow closed without review. Error: " + reviewTask.getException());
                    }
                });
            } else {
                Log.d(TAG, "Failed to request review flow: " + task.getException());
            }
        });
    }

    public void openPlayStoreForReview() {
        String packageName = context.getPackageName();
        try {
            // The market scheme is tried first; if no app handles it, the catch opens the web
            // listing instead. Both paths set both flags after starting the activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
            prefs.edit().putBoolean(HAS_REVIEWED_KEY, true).apply();
            prefs.edit().putBoolean(REVIEW_REQUESTED_KEY, true).apply();
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            prefs.edit().putBoolean(HAS_REVIEWED_KEY, true).apply();
            prefs.edit().putBoolean(REVIEW_REQUESTED_KEY, true).apply();
        }
    }

    /**
     * Each call bumps the usage count, whether or not the flow launches.
     */
    public void checkAndAskForReview(Activity activity) {
        if (shouldAskForReview()) {
            launchReviewFlow(activity);
        }
    }
}
