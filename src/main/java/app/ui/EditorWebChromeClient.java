/*
 * WebChromeClient for the design editor. It copies WebView console messages into the app log and,
 * until any resource has loaded, turns page load progress into the activity's progress value.
 */
package app.ui;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.core.AppLogger;
import com.dorderio.app.activity.main.DesignEditorActivity;

public final class EditorWebChromeClient extends WebChromeClient {
    public final DesignEditorActivity activity;

    public EditorWebChromeClient(DesignEditorActivity designEditorActivity) {
        this.activity = designEditorActivity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AppLogger.appInfo("Editor WebView: " + consoleMessage.message() + " -- " + consoleMessage.lineNumber() + " : " + consoleMessage.sourceId());
        // Returning true marks the console message as handled by this client.
        return true;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        // Only applies while loadedResourceCount is 0.
        if (this.activity.loadedResourceCount == 0) {
            DesignEditorActivity designEditorActivity = this.activity;
            // Progress grows with the square root. At 25 percent it adds 5 × 4 = 20 to
            // exportCounter, and at 100 percent it adds 40.
            designEditorActivity.loadingProgressOffset = designEditorActivity.exportCounter + ((int) (Math.sqrt((double) newProgress) * 4));
            this.activity.updateProgress(this.activity.loadingProgressOffset);
        }
    }
}
