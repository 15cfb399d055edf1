/*
 * Click handler shared by the proof-step fragment, choosing its behaviour from the action code
 * given at construction.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.base.UiKt;

import app.display.ResourceHelper;

import com.dorderio.invitations.R;

import java.io.File;

public final class PullOutPrintProofClickListener implements View.OnClickListener {
    /**
     * 0 toggles the terms checkbox; any other value opens the proof file.
     */
    public final int action;
    public final PullOutPrintProof fragment;

    public PullOutPrintProofClickListener(PullOutPrintProof pullOutPrintProof, int i) {
        this.action = i;
        this.fragment = pullOutPrintProof;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        PullOutPrintProof pullOutPrintProof = this.fragment;
        switch (i) {
            case 0: {
                Intrinsics.checkNotNullParameter(pullOutPrintProof, "this$0");
                CheckBox cbTerms = (com.dorderio.core.view.CheckBox) pullOutPrintProof.findCachedView(R.id.cbTerms);
                // Toggles the terms checkbox only while it accepts input
                if (cbTerms != null && cbTerms.isEnabled()) {
                    cbTerms.setChecked(!cbTerms.isChecked());
                }
                break;
            }
            // Any action other than 0 opens the proof file, but only when a path is set. The
            // stateCounter value is read before opening and handed to the delayed update, which
            // runs 1 second later whether or not an activity was available.
            default: {
                Intrinsics.checkNotNullParameter(pullOutPrintProof, "this$0");
                if (pullOutPrintProof.proofFilePath != null) {
                    int state = ResourceHelper.stateCounter;
                    FragmentActivity activity = pullOutPrintProof.getActivity();
                    if (activity != null) {
                        String path = pullOutPrintProof.proofFilePath;
                        Intrinsics.checkNotNull(path);
                        UtilsKt.openFile(activity, new File(path), 0, false);
                    }
                    UiKt.runAfterDelay(1000L, new PullOutPrintProof$updateUi$2$1(state, pullOutPrintProof));
                }
                break;
            }
        }
    }
}
