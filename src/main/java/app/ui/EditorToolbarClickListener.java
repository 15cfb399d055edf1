/*
 * Toolbar click handler for an EditorActivity, where the constructor's kind picks the branch run
 * by onClick. Kind 0 scrolls the editor's RecyclerView back by 100dp, along x in portrait or y in
 * landscape. Kind 1 only hides the pull-out picker and logs nothing, while kind 8 calls
 * acceptAction and logs through trackElementAction. The remaining branches call editor methods
 * followed by trackEditorAction, and any kind outside 0 to 9 runs the Download branch.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.dorderio.app.activity.main.EditorActivity;

import com.dorderio.invitations.R;
import kotlin.jvm.internal.Intrinsics;
import app.display.ResourceHelper;

public final class EditorToolbarClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; it selects the onClick branch and never changes.
     */
    public final int kind;
    public final EditorActivity activity;

    public EditorToolbarClickListener(EditorActivity editorActivity, int kind) {
        this.kind = kind;
        this.activity = editorActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                // Portrait gives smoothScrollBy(-px, 0) and landscape smoothScrollBy(0, -px), with
                // px the dpToPxInt(100) result; the negative sign makes the list move backwards.
                Intrinsics.checkNotNullParameter(editor, "this$0");
                // scroll back by 100dp along the list's orientation
                editor.getRecyclerView().smoothScrollBy(editor.isLandscape() ? 0 : -ResourceHelper.dpToPxInt(100), editor.isLandscape() ? -ResourceHelper.dpToPxInt(100) : 0);
                return;
            }
            case 1: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                // Unlike the other kinds, this branch records no tracking event.
                editor.hidePullOutPicker();
                return;
            }
            case 2: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                ((FrameLayout) editor.findCachedView(R.id.bAdd)).callOnClick();
                // The bAdd view's listener has already run synchronously through callOnClick
                // before onElementsLoaded is called.
                editor.onElementsLoaded();
                editor.trackEditorAction("More");
                return;
            }
            case 3: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.setupToolbar();
                editor.trackEditorAction("Animations");
                return;
            }
            case 4: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.showElementsPanel();
                editor.trackEditorAction("Elements");
                return;
            }
            case 5: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.undo();
                editor.trackEditorAction("Undo");
                return;
            }
            case 6: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.showTextPicker();
                editor.trackEditorAction("Text");
                return;
            }
            case 7: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.onElementsSaved();
                editor.trackEditorAction("Pages");
                return;
            }
            case 8: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                // Accept is logged as an element action rather than an editor action, and only
                // after acceptAction returns.
                editor.acceptAction();
                editor.trackElementAction("Accept");
                return;
            }
            case 9: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.redo();
                editor.trackEditorAction("Redo");
                return;
            }
            // Any kind other than 0 to 9 ends up here.
            default: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.hideKeyboardTools();
                editor.trackEditorAction("Download");
                return;
            }
        }
    }
}
