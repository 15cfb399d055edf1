/*
 * Whenever a reason is checked in the downgrade screen's radio group, looks up the cached comments
 * field and swaps its hint.
 */
package app.listeners;

import android.widget.RadioGroup;

import com.dorderio.app.activity.DowngradeActivity;
import com.dorderio.invitations.R;
import com.google.android.material.textfield.TextInputLayout;

import app.display.ResourceHelper;

public final class DowngradeReasonListener implements RadioGroup.OnCheckedChangeListener {
    public final DowngradeActivity activity;

    public DowngradeReasonListener(DowngradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the rbOther id gets the "enter your text" hint. Every other id, including the one
        // reported when the selection is cleared, gets the optional-sharing hint.
        DowngradeActivity activity = this.activity;
        int defaultZero = DowngradeActivity.DEFAULT_ZERO;

        // The comments hint changes when the "other" reason is checked
        ((TextInputLayout) activity.findCachedView(R.id.tilComments)).setHint(checkedId == R.id.rbOther ?
                ResourceHelper.getString(R.string.enter_your_text_here) :
                ResourceHelper.getString(R.string.anything_you_want_to_share_optional)
        );
    }
}
