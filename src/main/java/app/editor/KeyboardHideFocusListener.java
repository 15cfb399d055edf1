/*
 * A single shared focus listener that hides the soft keyboard from a view whenever that view loses
 * focus; gaining focus does nothing.
 */
package app.editor;

import android.view.View;

import app.display.ResourceHelper;
import kotlin.jvm.internal.Intrinsics;

public final class KeyboardHideFocusListener implements View.OnFocusChangeListener {
    public final static KeyboardHideFocusListener instance = new KeyboardHideFocusListener();

    @Override
    public final void onFocusChange(View view, boolean focused) {
        if (!focused) {
            Intrinsics.checkNotNullExpressionValue(view, "v");
            ResourceHelper.hideViewKeyboard(view);
        }
    }
}
