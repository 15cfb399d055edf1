/*
 * Handles the result of the Google Pay readiness task, records it on the GooglePay object, and
 * then closes the toolbar activity's progress dialog.
 */
package app.callbacks2;

import android.app.Dialog;

import com.dorderio.app.utilities.GooglePay;
import com.dorderio.core.activity.ToolbarActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Stores the task's answer as Google Pay support, and continues to checkIsReadyToPay only when
 * ready.
 */
public final class GooglePayCompleteListener implements OnCompleteListener<Boolean> {
    public final GooglePay googlePay;

    public GooglePayCompleteListener(GooglePay googlePay) {
        this.googlePay = googlePay;
    }

    @Override
    public final void onComplete(Task<Boolean> it) {
        // Ready only when the task succeeded and its result is TRUE; a failed task or a null
        // result counts as unsupported.
        boolean ready = it.isSuccessful() && Boolean.TRUE.equals(it.getResult());
        googlePay.setSupportsGooglePay(ready);
        if (ready)
            googlePay.checkIsReadyToPay();
        ToolbarActivity activity = googlePay.getToolbarActivity();
        if (activity != null) {
            Dialog progressDialog = activity.progressDialog;
            if (progressDialog != null)
                progressDialog.setOnDismissListener(null);
        }
        ToolbarActivity toolbarActivity = googlePay.getToolbarActivity();
        if (toolbarActivity != null)
            toolbarActivity.dismissProgress2();
    }
}
