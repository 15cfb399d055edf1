/*
 * Click handler for ShareYourLoveDialog buttons, chosen by action. Action 0 starts
 * FacebookShareActivity for a result with a page address argument. Any other value opens a
 * tweet-compose web address in a VIEW intent and stores a preference key in pendingShare.
 * Exceptions are rethrown unchanged, including checked ones.
 */
package app.callbacks2;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.core.AppLogger;
import com.dorderio.app.utilities.ViewUtils;
import com.dorderio.app.utilities.FacebookShareActivity;

import java.net.URLEncoder;
import java.util.Arrays;

import kotlin.Pair;

public final class ShareClickListener implements View.OnClickListener {
    public final int action;
    public final ShareYourLoveDialog fragment;

    public ShareClickListener(ShareYourLoveDialog shareYourLoveDialog, int action) {
        this.action = action;
        this.fragment = shareYourLoveDialog;
    }

    @Override
    public final void onClick(View view) {
        try {
            switch (this.action) {
                case 0: {
                    ShareYourLoveDialog shareYourLoveDialog = this.fragment;
                    // Copies a one-element argument array.
                    Pair[] pairArr = Arrays.copyOf(new Pair[]{new Pair("argUrlString", "https://www.facebook.com/exampleapp/")}, 1);
                    FragmentActivity activity = shareYourLoveDialog.getActivity();
                    // The intent is null when the fragment has no activity.
                    shareYourLoveDialog.startActivityForResult(activity != null
                            ? ViewUtils.createIntentWithArgs(activity, FacebookShareActivity.class, Arrays.copyOf(pairArr, pairArr.length))
                            : null, 9000);
                    return;
                }
                default: {
                    ShareYourLoveDialog shareYourLoveDialog = this.fragment;
                    // URLEncoder.encode with a charset name declares a checked exception, which is
                    // why the body is wrapped in try and catch.
                    shareYourLoveDialog.startActivity(new Intent("android.intent.action.VIEW", AppLogger.parseUri("https://www.twitter.com/intent/tweet?url=" + URLEncoder.encode("https://exampleapp.example/", "utf-8") + "&hashtags=exampleapp")));
                    // Set after the web page opens; the dialog reads this key later.
                    shareYourLoveDialog.pendingShare = "prefsKeyTwitterShared";
                    return;
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow always throws; the throw here only satisfies the compiler.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and a checked exception passes through
        // without being declared.
        throw (T) thrown;
    }
}
