/*
 * Watches system UI visibility changes for the editor and calls UtilsKt.applySystemUiVisibility
 * with two false flags when the bit checks below match.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.EditorActivity;
import com.dorderio.app.utilities.UtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class FullscreenVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final EditorActivity activity;

    public FullscreenVisibilityListener(EditorActivity editorActivity) {
        this.activity = editorActivity;
    }

    @Override // android.view.View.OnSystemUiVisibilityChangeListener
    public final void onSystemUiVisibilityChange(int visibility) {
        EditorActivity editor = this.activity;
        int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
        // Example: visibility 2048 passes both tests and triggers the call, while 2052 has the 4
        // bit set and does nothing.
        Intrinsics.checkNotNullParameter(editor, "this$0");
        // immersive flag set while the status bar is no longer hidden
        if ((visibility & 2048) != 0 && (visibility & 4) == 0) {
            UtilsKt.applySystemUiVisibility(editor, false, false);
        }
    }
}
