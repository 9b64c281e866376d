/*
 * Shows a bundled HTML page in a full-screen WebView and registers a Java object under the name
 * the page script calls into. Saves that the page starts through that object arrive in
 * checkAndSave, which records a use for the review prompt before asking the page to save. A menu
 * entry opens the app's store listing.
 */
package never.slave.again.wt;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class MainActivity extends Activity {
    private WebView webView;
    private ReviewHelper reviewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reviewHelper = new ReviewHelper(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page script reaches this object as the global named Android, and the tests look the
        // bridge up by the same name.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    /** Called from the page's bridge thread: counts a use, then asks the page for its document. */
    public void checkAndSave() {
        // Bridge calls arrive off the UI thread, and WebView calls must run on it, so both steps
        // are posted to the UI thread in this order.
        runOnUiThread(() -> {
            reviewHelper.checkAndAskForReview(this);
            webView.evaluateJavascript("save()", null);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Rate");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rate is the only item this activity adds, so no check on the item is made.
        reviewHelper.openPlayStoreForReview();
        return true;
    }
}
