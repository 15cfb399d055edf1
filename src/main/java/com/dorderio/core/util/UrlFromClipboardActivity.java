/*
 * Invisible helper activity that reads a web URL from the clipboard and returns it as its result.
 * Clipboard reading starts in onCreate below API 29 and waits for window focus from API 29 on.
 */
package com.dorderio.core.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;

import com.dorderio.core.base.ApiConfig;
import app.core.AppLogger;

import java.util.regex.Pattern;

public final class UrlFromClipboardActivity extends Activity implements ApiConfig {
    /**
     * Asks AppLogger for clipboard text matching Patterns.WEB_URL, passing the "error" extra. A
     * match is returned as RESULT_OK (-1) with the parsed URI; with no match no result is set. The
     * activity finishes either way.
     */
    public final void returnClipboardUrl() {
        Pattern patternWebUrl = Patterns.WEB_URL;
        String url = AppLogger.getClipboardText(this, patternWebUrl, getIntent().getIntExtra("error", 0));
        if (url != null) {
            setResult(-1, new Intent("action_get_url_from_clipboard", AppLogger.parseUri(url)));
        }
        finish();
    }

    @Override  // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 29) {
            returnClipboardUrl();
        }
    }

    @Override  // android.app.Activity
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // From API 29 the clipboard can only be read by an app that has input focus, so reading
        // waits until the window gains focus.
        if (hasFocus && Build.VERSION.SDK_INT >= 29) {
            returnClipboardUrl();
        }
    }
}
