/*
 * Handles two kinds of click on the print proof panel. Kind 0 toggles the satisfied checkbox, and
 * any other kind clears the loaded proof and calls refresh.
 */
package app.editor;

import android.view.View;
import android.widget.CheckBox;

import com.dorderio.invitations.R;
import com.dorderio.app.fragments.editor.PullOutPrintProof;

public final class PrintProofClickListener implements View.OnClickListener {
    public final int kind;
    public final PullOutPrintProof printProof;

    public PrintProofClickListener(PullOutPrintProof proof, int i) {
        this.kind = i;
        this.printProof = proof;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                PullOutPrintProof printProofFragment = this.printProof;
                CheckBox checkBox = (com.dorderio.core.view.CheckBox) printProofFragment.findCachedView(R.id.cbSatisfied);
                // A missing or disabled checkbox is left as it is, so this listener cannot toggle
                // a disabled box.
                if (checkBox != null && checkBox.isEnabled()) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
                return;
            }
            default: {
                PullOutPrintProof printProofFragment = this.printProof;
                // Both fields are cleared before refresh runs, so refresh sees loaded as false and
                // no proof.
                printProofFragment.loaded = false;
                printProofFragment.proof = null;
                printProofFragment.refresh();
                return;
            }
        }
    }
}
