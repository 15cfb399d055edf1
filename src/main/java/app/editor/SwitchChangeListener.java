/*
 * Provides two shared switch listeners picked by kind. Kind 0 posts a mirror edges command
 * carrying the new checked state. Any other kind records acceptance of the PDF terms in
 * preferences and keeps the switch checked once they are accepted.
 */
package app.editor;

import android.widget.CompoundButton;

import app.display.PreferencesKt;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UsageKt;

public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public static final SwitchChangeListener mirrorEdges = new SwitchChangeListener(0);
    public static final SwitchChangeListener pdfTerms = new SwitchChangeListener(1);
    public final int kind;

    public SwitchChangeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (this.kind) {
            case 0:
                // The checked state travels as a Boolean argument of the event, and every other
                // argument is empty or null.
                new Event("cmdMirrorEdges", "", 0, null, null, null, null, null, null, Boolean.valueOf(isChecked), null).post(0L);
                return;
            default:
                if (isChecked) {
                    PreferencesKt.putBoolean(UsageKt.getPrefs(), "prefsKeyAcceptedPdfTerms", true);
                    return;
                } else {
                    // Terms that were accepted once can't be unaccepted
                    if (PreferencesKt.getBoolean(UsageKt.getPrefs(), "prefsKeyAcceptedPdfTerms")) {
                        // Re-checking fires this listener again with true, which stores true once
                        // more and stops there. If the terms were never accepted, the uncheck
                        // stands.
                        view.setChecked(true);
                        return;
                    }
                    return;
                }
        }
    }
}
