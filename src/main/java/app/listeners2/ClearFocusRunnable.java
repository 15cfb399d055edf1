/*
 * Clears focus from a captured EditTextWithOnBack only when the runnable is run, for example after
 * being posted to a view or handler.
 */
package app.listeners2;

import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.widget.EditTextWithOnBack;

public final class ClearFocusRunnable implements Runnable {
    public final EditTextWithOnBack $et;

    public ClearFocusRunnable(EditTextWithOnBack $et) {
        this.$et = $et;
    }

    @Override
    public final void run() {
        EditText editText = this.$et;
        Intrinsics.checkNotNullParameter(editText, "$et");
        editText.clearFocus();
    }
}
