/*
 * Keeps ExportRawPdfDialog's remove-password switch off and disabled while the watched switch is
 * checked, and shows the password field only in that state.
 */
package app.callbacks2;

import android.widget.CompoundButton;

import com.dorderio.invitations.R;
import com.dorderio.core.view.Switch;
import com.google.android.material.textfield.TextInputLayout;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ExportRawPdfDialog fragment;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ExportRawPdfDialog this$0 = this.fragment;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Unchecking re-enables the remove-password switch but leaves it off. The values 0 and 8
        // are View.VISIBLE and View.GONE, so the hidden password field takes up no space.
        if (isChecked) {
            ((Switch) this$0.findCachedView(R.id.sRemovePassword)).setChecked(false);
        }
        ((Switch) this$0.findCachedView(R.id.sRemovePassword)).setEnabled(!isChecked);
        ((TextInputLayout) this$0.findCachedView(R.id.tilPassword)).setVisibility(isChecked ? 0 : 8);
    }

    public PasswordSwitchListener(ExportRawPdfDialog fragment) {
        this.fragment = fragment;
    }
}
