/*
 * Reacts to a dialog being dismissed by closing or reopening the activity it was built for, with
 * kind choosing the activity class: 0 finishes a PdfPasswordActivity, 1 calls reopen on an
 * AppReopenActivity, and any other kind finishes a SendPdfActivity.
 */
package app.listeners;

import android.content.DialogInterface;

import com.dorderio.app.activity.AppReopenActivity;
import com.dorderio.app.activity.PdfPasswordActivity;
import com.dorderio.app.activity.SendPdfActivity;
import com.dorderio.core.activity.ToolbarActivity;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    /**
     * Any ToolbarActivity is accepted here, but onDismiss casts it to the subclass for kind, so a
     * target that does not match kind fails only when the dialog closes.
     */
    public ActivityDismissListener(ToolbarActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                PdfPasswordActivity pdfPasswordActivity = (PdfPasswordActivity) target;
                pdfPasswordActivity.finish();
                break;
            case 1:
                AppReopenActivity appReopenActivity = (AppReopenActivity) target;
                int reopenRequestCode = AppReopenActivity.defaultRequestCode;
                appReopenActivity.reopen();
                break;
            default:
                SendPdfActivity sendPdfActivity = (SendPdfActivity) target;
                int requestCode = SendPdfActivity.defaultRequestCode;
                sendPdfActivity.finish();
                break;
        }
    }
}
