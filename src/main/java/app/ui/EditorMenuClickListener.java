/*
 * Click handler for EditorActivity buttons, in which the kind given at construction selects one
 * branch of onClick. Kind 0 scrolls the editor's RecyclerView forward by 100dp, along x in
 * portrait and along y in landscape. Kind 1 logs a Deselect element action before showing the
 * empty state and clearing the selection. Kind 2 forwards the click to the bAdd view before
 * calling onElementsLoaded. The other branches call a single editor method and log its action
 * name, and any kind outside 0 to 9 takes the Download branch.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.dorderio.app.activity.main.EditorActivity;

import com.dorderio.invitations.R;
import kotlin.jvm.internal.Intrinsics;
import app.display.ResourceHelper;

public final class EditorMenuClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; it selects the onClick branch for the life of the listener.
     */
    public final int kind;
    public final EditorActivity activity;

    public EditorMenuClickListener(EditorActivity editorActivity, int kind) {
        this.kind = kind;
        this.activity = editorActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                // In portrait the scroll below becomes smoothScrollBy(px, 0) and in landscape
                // smoothScrollBy(0, px), where px is the dpToPxInt(100) result.
                Intrinsics.checkNotNullParameter(editor, "this$0");
                // scroll forward by 100dp along the list's orientation
                editor.getRecyclerView().smoothScrollBy(editor.isLandscape() ? 0 : ResourceHelper.dpToPxInt(100), editor.isLandscape() ? ResourceHelper.dpToPxInt(100) : 0);
                return;
            }
            case 1: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                // Here tracking runs before the editor calls, the reverse of the order used in the
                // other branches.
                editor.trackElementAction("Deselect");
                editor.showEmptyState();
                editor.clearSelection();
                return;
            }
            case 2: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                ((FrameLayout) editor.findCachedView(R.id.bAdd)).callOnClick();
                // callOnClick invokes the bAdd view's click listener synchronously, so
                // onElementsLoaded runs only after that listener has returned.
                editor.onElementsLoaded();
                editor.trackEditorAction("More");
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
                editor.showElementsPanel();
                editor.trackEditorAction("Elements");
                return;
            }
            case 5: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.showPhotosPanel();
                editor.trackEditorAction("Images");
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
                editor.onElementsSaved();
                editor.trackEditorAction("Pages");
                return;
            }
            case 8: {
                EditorActivity editor = this.activity;
                int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                editor.undo();
                editor.trackEditorAction("Undo");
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
            // Any kind other than 0 to 9 lands here.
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
