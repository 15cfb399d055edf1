/*
 * Runs a checkout page inside the payment activity. It logs the start of checkout, shows progress
 * while pages load, and closes the activity once a final page's URL shows success or error. The
 * ready and redirected flags tell a real page finish apart from one cut short by a redirect.
 * shouldOverrideUrlLoading sets redirected when a new load begins before the last page finished.
 */
package app.listeners;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorderio.app.activity.PayPalActivity;

import app.callbacks2.Analytics;
import app.core.AppLogger;
import app.display.PreferencesKt;
import com.dorderio.app.utilities.UsageKt;

public final class PayPalWebViewClient extends WebViewClient {

    public final PayPalActivity activity;
    /**
     * ready is true only between the end of a final load and the next page start. redirected marks
     * that a load was replaced partway through.
     */
    public boolean ready = true;
    public boolean redirected;

    public PayPalWebViewClient(PayPalActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        Analytics analytics = Analytics.INSTANCE;
        // The price is read from preferences, with 9.95 passed as the default. The same key is
        // read again when the page finishes, for the purchase log.
        double price = PreferencesKt.getDouble(UsageKt.getPrefs(), "monthlySubscriptionPrice", 9.95);
        String itemId = activity.reason;
        analytics.logBeginCheckout("pp", "1", price, "USD", itemId);

        activity.setProgressVisibility(View.VISIBLE);
        ready = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL load that starts while the previous page is still loading counts as a redirect.
        // The URL is loaded in this same view.
        if (!ready)
            redirected = true;

        ready = false;
        view.loadUrl(url);
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A page finished after a redirect is not the final one
        if (!redirected && !ready)
            ready = true;

        // Trace: start sets ready false, then a redirect sets redirected. The first page's finish
        // goes to the else branch and clears redirected. The redirected page's finish then sets
        // ready and runs this block.
        if (ready && !redirected) {
            double price = PreferencesKt.getDouble(UsageKt.getPrefs(), "monthlySubscriptionPrice", 9.95);
            activity.setProgressVisibility(View.GONE);
            if (kotlin.text.StringsKt.contains(url, "nvp/success", false)) {
                Analytics.INSTANCE.logPurchase(true, "pp", "1", price, "USD", activity.reason);

                // Success sets result -1 with an empty Intent before finishing. The error path
                // finishes without setting a result, and any other URL leaves the activity open.
                activity.setResult(-1, new Intent());
                activity.finish();
            } else if (kotlin.text.StringsKt.contains(url, "nvp/error", false)) {
                Analytics.INSTANCE.logPurchase(false, "pp", "1", price, "USD", activity.reason);

                activity.finish();
            }
            AppLogger.log("finished loading url: " + url);
        } else {
            redirected = false;
        }

        super.onPageFinished(view, url);
    }
}
