/*
 * Receives the result of a WebView JavaScript evaluation and passes it, with the action, the
 * script text and the error callback, to EvaluateAndDoCallback, scheduled through runAfterDelay
 * with zero delay. If scheduling throws, the error is logged instead of being thrown.
 */
package com.dorderio.app.activity.main;

import android.webkit.ValueCallback;

import com.dorderio.core.base.UiKt;

import app.core.AppLogger;

public final class JsValueCallback implements ValueCallback {
    public final kotlin.jvm.functions.Function1 action;
    public final String jsString;
    public final kotlin.jvm.functions.Function1 onError;

    public JsValueCallback(kotlin.jvm.functions.Function1 action, String jsString, kotlin.jvm.functions.Function1 onError) {
        this.action = action;
        this.jsString = jsString;
        this.onError = onError;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        try {
            UiKt.runAfterDelay(0L, new EvaluateAndDoCallback(action, result, jsString, onError));
        } catch (Throwable t) {
            AppLogger.logThrowable(6, t);
        }
    }
}
