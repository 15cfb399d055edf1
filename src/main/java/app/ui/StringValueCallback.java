/*
 * Shared singleton ValueCallback that casts each received value to String and otherwise does
 * nothing with it.
 */
package app.ui;

import android.webkit.ValueCallback;

public final class StringValueCallback implements ValueCallback {
    public static final StringValueCallback instance = new StringValueCallback();

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        String it = (String) value;
    }
}
