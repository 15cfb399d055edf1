/*
 * Dismiss callback bound to a DesignEditorActivity that picks its cleanup by the kind passed at
 * construction. Kind 0 clears the editor's activeDialog reference, and every other kind strips the
 * argPrintRepairProject and argPrintPages extras from the activity's intent.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorderio.app.activity.main.DesignEditorActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DesignEditorDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final DesignEditorActivity activity;

    public DesignEditorDismissListener(DesignEditorActivity designEditorActivity, int kind) {
        this.kind = kind;
        this.activity = designEditorActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                DesignEditorActivity editor = this.activity;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                // Setting the field to null means the editor no longer holds a reference to the
                // dialog that was just dismissed.
                editor.activeDialog = null;
                return;
            }
            default: {
                Activity editor = this.activity;
                DesignEditorActivity.Companion companion = DesignEditorActivity.Companion;
                Intrinsics.checkNotNullParameter(editor, "this$0");
                // The extras are removed from the intent itself, so a later getIntent() read in
                // the same activity no longer finds them.
                editor.getIntent().removeExtra("argPrintRepairProject");
                editor.getIntent().removeExtra("argPrintPages");
                return;
            }
        }
    }
}
