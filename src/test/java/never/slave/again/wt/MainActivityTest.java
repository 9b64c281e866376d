/*
 * Runs MainActivity under Robolectric and drives it through the bridge object taken from the
 * shadow WebView, as the page would. The tests cover saving and sharing, the review-prompt counter
 * and flags, and the Rate menu. start() builds a fresh activity for each test and uses reflection
 * to reach the private ReviewHelper. Work the code posts to the main looper only runs once that
 * looper is idled, so tests idle it before they read started activities or flags.
 */
package never.slave.again.wt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.android.play.core.review.testing.FakeReviewManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private WebAppInterface page;
    private ReviewHelper helper;
    private SharedPreferences prefs;

    /**
     * Opens private fields for reading and writing: the FileProvider cache, the activity's helper
     * and the helper's review manager.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void start() throws Exception {
        // FileProvider caches its roots statically, and each test has another files directory.
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        activity = Robolectric.setupActivity(MainActivity.class);
        // onCreate passes the WebView straight to setContentView, so it is the only child of the
        // content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        helper = (ReviewHelper) field(MainActivity.class, "reviewHelper").get(activity);
        // Mode 0 is MODE_PRIVATE. The file name matches the one the helper's counters are read
        // from here, so the values checked are the helper's own.
        prefs = activity.getSharedPreferences("AppReviewPrefs", 0);
    }

    @Test
    public void loadsThePageWithTheBridge() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page);
    }

    // Save and share

    private Intent share(String text, String name) {
        // Flag 0 is Base64.DEFAULT.
        page.saveFile(android.util.Base64.encodeToString(text.getBytes(), 0), name);
        // Idling runs anything the save posted to the main looper before the started activity is
        // read.
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // When no activity was started, the save was refused, and the tests for bad names rely on
        // this.
        if (chooser == null) return null;
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real SEND intent, and that inner intent is returned.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void savesAndSharesTheDocument() throws Exception {
        Intent send = share("hello", "notes.pdf");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith("content://never.slave.again.wt.provider/"));
        assertTrue(new File(activity.getFilesDir(), "notes.pdf").isFile());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }

    @Test
    public void typesFollowTheExtensionAndFilesStayInside() {
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                share("a", "a.docx").getType());
        // A name that climbs out with ../ still lands directly under the files directory as x.txt.
        // An extension with no known type gets the wildcard type.
        assertEquals("*/*", share("a", "../../x.txt").getType());
        assertTrue(new File(activity.getFilesDir(), "x.txt").isFile());
    }

    @Test
    public void emptyNameLogsAndSharesNothing() {
        assertNull(share("a", ""));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("WebViewSave").get(0).type);
    }

    @Test
    public void requestSaveCountsAUseAndAsksThePage() {
        page.requestSave();
        assertEquals("save()", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(1, prefs.getInt("usage_count", 0));
    }

    // Review prompt and "Rate"

    private boolean flagged() {
        shadowOf(getMainLooper()).idle();
        // Both flags must be set, since a successful review flow or a Rate tap writes the two
        // together.
        return prefs.getBoolean("has_reviewed", false) && prefs.getBoolean("review_request_shown", false);
    }

    @Test
    public void eitherFlagStopsTheAsking() {
        // Each flag is set alone with the other cleared, so either one by itself blocks the
        // prompt.
        prefs.edit().putInt("usage_count", 3).putBoolean("has_reviewed", true).apply();
        assertFalse(helper.shouldAskForReview());
        prefs.edit().putBoolean("has_reviewed", false).putBoolean("review_request_shown", true).apply();
        assertFalse(helper.shouldAskForReview());
    }

    @Test
    public void failedFlowSetsNoFlag() {
        helper.launchReviewFlow(activity);
        shadowOf(getMainLooper()).idle();
        // No store is present under Robolectric, so the review request fails and the helper logs
        // the error code.
        assertTrue(ShadowLog.getLogsForTag("ReviewHelper").get(0).msg.contains("PLAY_STORE_NOT_FOUND"));
        // A failed flow must leave both keys absent, not just false.
        assertFalse(prefs.contains("has_reviewed") || prefs.contains("review_request_shown"));
    }

    @Test
    public void fourthSaveRunsTheReviewFlow() throws Exception {
        // FakeReviewManager lets the request and the launch succeed, so the flags get written.
        field(ReviewHelper.class, "manager").set(helper, new FakeReviewManager(activity));
        // Three saves leave no flags. Only the fourth save runs the flow.
        for (int i = 0; i < 3; i++) page.requestSave();
        assertFalse(flagged());
        page.requestSave();
        assertTrue(flagged());
    }

    private String rate() {
        // Id 0 is the id that menu.add gives an item added with only a title.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(0));
        assertTrue(flagged());
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void rateOpensTheStore() {
        assertEquals("Rate", shadowOf(activity).getOptionsMenu().getItem(0).getTitle());
        assertEquals("market://details?id=never.slave.again.wt", rate());
    }

    @Test
    public void rateFallsBackToTheBrowser() {
        String store = "https://play.google.com/store/apps/details?id=never.slave.again.wt";
        // Only the web link resolves here, and checkActivities makes starting an intent that
        // cannot be resolved fail. The market link therefore fails, and the helper falls back to
        // the browser link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(store, rate());
    }
}
