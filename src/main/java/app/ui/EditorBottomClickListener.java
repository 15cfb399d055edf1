/*
 * One click handler for an EditorActivity whose behaviour is picked by the kind fixed at
 * construction, so a single class can serve many buttons. Each branch checks the activity
 * reference, calls editor methods and then, in most branches, logs an action name through
 * trackEditorAction or trackElementAction. Kind 0 is the exception: it reads the editor's
 * PullOutState and either sets the app bar expansion or closes the pull-out picker, logging
 * nothing. Kinds outside 0 to 9 fall to the default branch, which behaves the same as kind 1.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.EditorActivity;

import kotlin.jvm.internal.Intrinsics;

public final class EditorBottomClickListener implements View.OnClickListener {
    /**
     * Chooses the branch run by onClick; it is final and set once by the constructor.
     */
    public final int kind;
    public final EditorActivity activity;

    public EditorBottomClickListener(EditorActivity editorActivity, int kind) {
        this.kind = kind;
        this.activity = editorActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                EditorActivity.PullOutState pullOutState = editor.getPullOutState();
                // A locked pull-out skips the expansion logic and is closed through
                // togglePullOutPicker with every flag false.
                if (!pullOutState.locked) {
                    boolean fullscreen = pullOutState.fullscreen;
                    // Only fullscreen and expanded together skip this branch; otherwise the app
                    // bar is expanded exactly when the pull-out is expanded outside fullscreen.
                    // For example, fullscreen false and expanded true give
                    // setAppBarExpanded(true), while fullscreen true and expanded false give
                    // setAppBarExpanded(false).
                    if (!fullscreen || !pullOutState.expanded) {
                        editor.setAppBarExpanded(!fullscreen && pullOutState.expanded);
                        return;
                    }
                }
                // locked or expanded in fullscreen
                editor.togglePullOutPicker(false, null, false, false, false);
                return;
            }
            case 1: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.onPanelClosed();
                // Tracking follows the editor call, so an exception from onPanelClosed leaves no
                // Print event.
                editor.trackEditorAction("Print");
                return;
            }
            case 2: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.setupToolbar();
                editor.trackEditorAction("Animations");
                return;
            }
            case 3: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.handleBackPress2();
                editor.trackEditorAction("Layers");
                return;
            }
            case 4: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.showPhotosPanel();
                editor.trackEditorAction("Images");
                return;
            }
            case 5: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.showTextPicker();
                editor.trackEditorAction("Text");
                return;
            }
            case 6: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.showVideoPicker();
                editor.trackEditorAction("Videos");
                return;
            }
            case 7: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.updateUndoState();
                // This branch reports through trackElementAction, unlike kinds 1 to 6, 8 and 9,
                // which use trackEditorAction.
                editor.trackElementAction("Cancel");
                return;
            }
            case 8: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.redo();
                editor.trackEditorAction("Redo");
                return;
            }
            case 9: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.refreshElements();
                editor.trackEditorAction("Export");
                return;
            }
            // Reached by any kind other than 0 to 9; it repeats kind 1 exactly.
            default: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.onPanelClosed();
                editor.trackEditorAction("Print");
                return;
            }
        }
    }
}
