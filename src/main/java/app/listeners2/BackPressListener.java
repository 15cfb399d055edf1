/*
 * Clears focus from the captured EditTextWithOnBack when the keyboard back key is reported for it.
 */
package app.listeners2;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.widget.EditTextWithOnBack;

public final class BackPressListener implements EditTextWithOnBack.OnEditTextImeBackListener {
    public final EditTextWithOnBack $this_apply;

    public BackPressListener(EditTextWithOnBack $this_apply) {
        this.$this_apply = $this_apply;
    }

    @Override
    public void onImeBack(EditTextWithOnBack ctrl, String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // Focus leaves $this_apply, which may differ from ctrl; a null text throws before this
        // runs.
        this.$this_apply.clearFocus();
    }
}
