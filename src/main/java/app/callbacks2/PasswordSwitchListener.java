package app.callbacks2;

import android.widget.CompoundButton;

import app.dialogs.ViewIds;
import com.dorderio.core.view.Switch;
import com.google.android.material.textfield.TextInputLayout;

import c3.h_2;

/**
 * When checked, this switch unchecks and disables the remove-password switch and shows the
 * password field. When unchecked, it re-enables that switch and hides the field (0 is VISIBLE, 8
 * is GONE).
 */
public final class PasswordSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ExportRawPdfDialog fragment;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        ExportRawPdfDialog this$0 = this.fragment;
        int i = ExportRawPdfDialog.DEFAULT_FLAGS;
        h_2.e(this$0, "this$0");
        if (z) {
            ((Switch) this$0.findCachedView(ViewIds.sRemovePassword)).setChecked(false);
        }
        ((Switch) this$0.findCachedView(ViewIds.sRemovePassword)).setEnabled(!z);
        ((TextInputLayout) this$0.findCachedView(ViewIds.tilPassword)).setVisibility(z ? 0 : 8);
    }

    public PasswordSwitchListener(ExportRawPdfDialog fragment) {
        this.fragment = fragment;
    }
}
