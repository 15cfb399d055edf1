/*
 * Shows a single WebView for a PayPal flow. The caller must supply an argReason extra, which is
 * kept in reason. The page's navigation is handled by a PayPalWebViewClient built with this
 * activity.
 */
package com.dorderio.app.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;

import app.listeners.PayPalWebViewClient;

public final class PayPalActivity extends ToolbarActivity {
    public String reason;

    public PayPalActivity() {
        new LinkedHashMap<>();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String string = getIntent().getStringExtra("argReason");
        // A missing argReason extra fails here, before any of the WebView setup runs.
        Intrinsics.checkNotNull(string);
        this.reason = string;
        View findViewById = findViewById(R.id.wv);
        Intrinsics.checkNotNull(findViewById, "findViewById(id)");
        WebView webView = (WebView) findViewById;
        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "webView.settings");
        // JavaScript, wide viewport, DOM storage and database storage are all switched on before
        // the clients are attached.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PayPalWebViewClient(this));
    }
}
