/*
 * Handles a tap on one sub action shown in an element's balloon popup in the editor. It looks up
 * the popup for the parent item in the editor's balloonPopups map and closes it, then logs the sub
 * action's type name and passes sub action, position and item to
 * EditorActivity.handleElementAction. Any Throwable from logging or handling is wrapped with the
 * element type and sub action type, logged through AppLogger, and passed to handleElementError.
 */
package app.ui;

import android.view.View;
import android.widget.PopupWindow;

import com.dorderio.app.activity.main.EditorActivity;

import app.core.AppLogger;
import it.beppi.balloonpopuplibrary.BalloonPopup;
import kotlin.jvm.internal.Intrinsics;
import app.model.ElementActionItem;
import com.dorderio.core.util.StringBuilders;

public final class ElementSubActionClickListener implements View.OnClickListener {
    public final EditorActivity activity;
    public final ElementActionItem item;
    public final ElementActionItem subAction;
    public final int position;

    public ElementSubActionClickListener(EditorActivity editorActivity, ElementActionItem item, ElementActionItem subAction, int position) {
        this.activity = editorActivity;
        this.item = item;
        this.subAction = subAction;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        EditorActivity editor = this.activity;
        ElementActionItem item = this.item;
        ElementActionItem subAction = this.subAction;
        int position = this.position;
        int actionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
        Intrinsics.checkNotNullParameter(editor, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        Intrinsics.checkNotNullParameter(subAction, "$subAction");
        // close the popup that offered this sub action
        BalloonPopup popup = editor.balloonPopups.get(item);
        // With no map entry for the item, popup closing is skipped and the action is handled
        // straight away.
        if (popup != null) {
            // Exceptions from dismissing the window are swallowed so the rest of the click still
            // runs.
            try {
                PopupWindow window = popup.p;
                if (window != null) {
                    window.dismiss();
                }
            } catch (Exception ignored) {
            }
            q2.b_2 popupHelper = popup.s;
            if (popupHelper != null) {
                popupHelper.a();
            }
        }
        try {
            editor.trackElementAction(subAction.type.name());
            EditorActivity.handleElementAction(editor, subAction, position, item, null, 0, false, 56, null);
        } catch (Throwable th) {
            AppLogger.logError(new Exception(StringBuilders.create("Error processing element ").append(subAction.editorElement.getType()).append(", sub action ").append(subAction.type).toString(), th));
            EditorActivity.handleElementError(editor, th, null, null, 6, null);
        }
    }
}
