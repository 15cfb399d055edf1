/*
 * Handles the Back button of a setup dialog by reopening the screen one place earlier in a
 * captured flow list; SetupDialogBase builds it with the current index, and only when that index
 * is above zero.
 */
package app.onboarding;

import android.content.DialogInterface;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.tour.AccountSetupBase;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BackClickListener implements DialogInterface.OnClickListener {
    public final SetupDialogBase owner;
    public final List flow;
    public final int index;

    public BackClickListener(SetupDialogBase setupDialogBase, List list, int i) {
        this.owner = setupDialogBase;
        this.flow = list;
        this.index = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupDialogBase setupDialogBase = this.owner;
        List list = this.flow;
        int index = this.index;
        Intrinsics.checkNotNullParameter(setupDialogBase, "this$0");
        Intrinsics.checkNotNullParameter(list, "$flow");
        // Example: index 2 reopens flow item 1. The index and list are the values captured at
        // construction, not read again from AppConfig.
        AccountSetupBase.DefaultImpls.showDialog(setupDialogBase, (DialogScreen) list.get(index - 1), false);
    }
}
