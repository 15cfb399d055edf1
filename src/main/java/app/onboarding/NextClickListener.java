/*
 * Handles the Next button of a setup dialog by asking its owner to show the screen after a
 * captured index in a captured flow list.
 */
package app.onboarding;

import android.content.DialogInterface;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class NextClickListener implements DialogInterface.OnClickListener {
    public final SetupDialogBase owner;
    public final int index;
    public final List flow;

    public NextClickListener(SetupDialogBase setupDialogBase, int i, List list) {
        this.owner = setupDialogBase;
        this.index = i;
        this.flow = list;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupDialogBase setupDialogBase = this.owner;
        int index = this.index;
        List list = this.flow;
        Intrinsics.checkNotNullParameter(setupDialogBase, "this$0");
        Intrinsics.checkNotNullParameter(list, "$flow");
        // Uses the index and flow saved when the alert was configured; showScreenAt picks the next
        // screen, or the theme screen past the end.
        setupDialogBase.showScreenAt(index, list);
    }
}
