/*
 * When the ExportOptions dialog is dismissed, adds the translucent-navigation flag back to the
 * window of the activity hosting that fragment.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.dorderio.app.fragments.ExportOptions;

public final class ExportOptionsDismissListener implements DialogInterface.OnDismissListener {
    public final ExportOptions fragment;

    public ExportOptionsDismissListener(ExportOptions exportOptions) {
        this.fragment = exportOptions;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        Fragment exportOptions = this.fragment;
        int classId = ExportOptions.CLASS_ID;
        // getActivity is null once the fragment is detached, and then the flag is not set.
        Activity activity = exportOptions.getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                // FLAG_TRANSLUCENT_NAVIGATION
                window.addFlags(134217728);
            }
        }
    }
}
