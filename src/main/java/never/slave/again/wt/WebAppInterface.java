/*
 * Serves JavaScript in MainActivity's WebView. One method forwards a save request to the activity.
 * The other decodes base64 file content, writes it to internal storage and opens a share chooser
 * through FileProvider.
 */
package never.slave.again.wt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebAppInterface {
    Context mContext;
    /**
     * This is the same object as mContext, typed as MainActivity so checkAndSave and runOnUiThread
     * can be called.
     */
    MainActivity activity;

    public WebAppInterface(MainActivity activity) {
        this.mContext = activity;
        this.activity = activity;
    }

    @JavascriptInterface
    public void requestSave() {
        activity.checkAndSave();
    }

    @JavascriptInterface
    public void saveFile(String base64Data, String fileName) {
        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
        // Keep only the last path segment so the page cannot write outside the files directory
        File file = new File(mContext.getFilesDir(), new File(fileName).getName());

        // FileOutputStream truncates, so an existing file with the same name is overwritten.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(decodedBytes);
            fos.flush();
            Log.d("WebViewSave", "File salvato: " + file.getAbsolutePath());

            // JavascriptInterface methods run on a WebView background thread, so the share UI is
            // posted to the main thread.
            activity.runOnUiThread(() -> {
                // The authority must match a provider declared as the package name plus
                // ".provider", and its paths must cover the files directory, or getUriForFile
                // throws.
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
                    shareIntent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                } else if (fileName.endsWith(".pdf")) {
                    shareIntent.setType("application/pdf");
                } else {
                    shareIntent.setType("*/*");
                }

                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
            });

        } catch (IOException e) {
            // On a write failure nothing is shared and the page receives no result.
            e.printStackTrace();
            Log.e("WebViewSave", "Errore nel salvataggio: " + e.getMessage());
        }
    }
}
