/*
 * Opens the upgrade screen from the available-credit screen, with a reason text that depends on
 * what that screen was opened for. The text is chosen by priority: a licenseable item first, then
 * a template, then the project. A separate flag, built from forceAll, PDF state and mode, is
 * passed to openUpgrade along with forceAll itself.
 */
package app.listeners;

import android.view.View;

import com.dorderio.app.activity.AvailableCreditActivity;
import com.dorderio.app.model.MarketplaceItem;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;

public final class AvailableCreditInfoClickListener implements View.OnClickListener {
    public final AvailableCreditActivity activity;
    public final boolean forceAll;
    public final int mode;

    public AvailableCreditInfoClickListener(AvailableCreditActivity activity, boolean forceAll, int mode) {
        this.activity = activity;
        this.forceAll = forceAll;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        AvailableCreditActivity activity = this.activity;
        boolean forceAll = this.forceAll;
        int mode = this.mode;
        int zero = AvailableCreditActivity.zero;
        String reason;
        if (activity.licenseable != null) {
            MarketplaceItem licenseable = activity.licenseable;
            String contentType;
            // With a licenseable whose content type is "video", the text is "Find out more to use
            // paid video" after toLowerCaseUs. A null content type falls back to "image".
            reason = "Find out more to use paid "
                    + (licenseable != null && (contentType = licenseable.getContentType()) != null
                    ? HelpersKt.toLowerCaseUs(contentType) : "image");
        } else if (activity.template != null) {
            reason = "Find out more to pick premium template";
        } else {
            // A PDF project gives the download text. No project, or a non-PDF project, gives plain
            // "Find out more".
            reason = !(activity.project != null && activity.project.isPdf())
                    ? "Find out more"
                    : activity.project != null
                    ? "Find out more to download PDF"
                    : "Find out more to import PDF";
        }
        // True if any one of these holds: forceAll, a PDF project, the PDF flavor, a PDF flow, or
        // mode 0. For example, mode 1 on a non-PDF project outside the PDF flavor and flow,
        // without forceAll, gives false.
        boolean invokeCallback = forceAll || (activity.project != null && activity.project.isPdf())
                || UsageKt.isPdfFlavor() || activity.getPdfFlow() || mode == 0;
        UtilsKt.openUpgrade(activity, reason, invokeCallback, forceAll);
    }
}
