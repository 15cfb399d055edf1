/*
 * Invisible helper activity that copies the "url" extra to the clipboard through AppLogger,
 * passing the "success" and "error" int extras (0 when absent), then finishes right away.
 */
package com.dorderio.core.util;

import android.app.Activity;
import android.os.Bundle;

import com.dorderio.core.base.ApiConfig;
import app.core.AppLogger;

public final class CopyToClipboardActivity extends Activity implements ApiConfig {
    @Override  // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String stringExtra = getIntent().getStringExtra("url");
        // A missing "url" extra makes creation fail with a NullPointerException.
        if (stringExtra == null) {
            throw new NullPointerException();
        }
        AppLogger.copyToClipboard(this, stringExtra, getIntent().getIntExtra("success", 0), getIntent().getIntExtra("error", 0));
        finish();
    }
}
