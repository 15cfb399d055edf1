/*
 * Touch listener shared by two activities and selected by kind: the activity is held as an Object
 * and cast to EditProfileActivity for kind 0 or to EditorActivity otherwise. On the profile screen
 * a release opens the language picker and consumes the touch. In the editor every event updates
 * blockAutoHide and the touch is never consumed.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.main.EditProfileActivity;
import com.dorderio.app.activity.main.EditorActivity;
import com.dorderio.core.activity.ToolbarActivity;

import kotlin.jvm.internal.Intrinsics;

public final class EditorTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object activity;

    /**
     * The caller must pair kind 0 with an EditProfileActivity and other kinds with an
     * EditorActivity, or the cast in onTouch fails.
     */
    public EditorTouchListener(ToolbarActivity toolbarActivity, int kind) {
        this.kind = kind;
        this.activity = toolbarActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View it, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0: {
                EditProfileActivity profile = (EditProfileActivity) this.activity;
                int state = EditProfileActivity.DEFAULT_STATE;
                Intrinsics.checkNotNullParameter(profile, "this$0");
                boolean handled = false;
                // MotionEvent.ACTION_UP
                if (motionEvent.getAction() == 1) {
                    profile.showDialog(DialogScreen.LANGUAGE_PICKER, true);
                    it.performClick();
                    handled = true;
                }
                return handled;
            }
            default: {
                EditorActivity editor = (EditorActivity) this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                // auto hide stays blocked while the touch has not been released
                editor.blockAutoHide = motionEvent.getAction() != 1;
                // The picker hides only on release, and only while appBarOffset is zero or
                // positive.
                if (!editor.blockAutoHide && editor.appBarOffset >= 0) {
                    editor.hidePullOutPicker();
                }
                if (!editor.blockAutoHide) {
                    it.performClick();
                }
                return false;
            }
        }
    }
}
