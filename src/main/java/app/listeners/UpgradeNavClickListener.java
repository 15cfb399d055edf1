/*
 * Handles upgrade-screen navigation and purchase buttons, with kind choosing the action. Kind 0
 * opens the import-PDF tab and kind 1 opens the printable formats link. Kinds 2 and 3 both
 * subscribe annually. Any other kind subscribes to the plan that alternativeSelected marks.
 */
package app.listeners;

import android.view.View;

import com.dorderio.app.BottomTab;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;

public final class UpgradeNavClickListener implements View.OnClickListener {
    public final UpgradeActivity activity;
    public final int kind;

    public UpgradeNavClickListener(UpgradeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                UpgradeActivity importActivity = activity;
                int requestNone0 = UpgradeActivity.REQUEST_NONE;
                // The tab path uses the same "tab/" plus lowerCaseName form as the other tab
                // links. Kind 1 uses a fixed format query instead.
                UtilsKt.openApp(importActivity, App.DORDERIO, "tab/" + HelpersKt.lowerCaseName(BottomTab.IMPORT_PDF), false);
                return;
            case 1:
                UpgradeActivity formatsActivity = activity;
                int requestNone = UpgradeActivity.REQUEST_NONE;
                UtilsKt.openApp(formatsActivity, App.DORDERIO, "format?format_id=PRINTABLE_FORMATS", false);
                return;
            case 2:
                UpgradeActivity annualActivity = activity;
                int requestNone2 = UpgradeActivity.REQUEST_NONE;
                annualActivity.subscribeAnnual();
                return;
            case 3:
                UpgradeActivity annualActivity2 = activity;
                int requestNone3 = UpgradeActivity.REQUEST_NONE;
                annualActivity2.subscribeAnnual();
                return;
            default:
                UpgradeActivity selectedActivity = activity;
                int requestNone4 = UpgradeActivity.REQUEST_NONE;
                // alternativeSelected is the flag that DelegatingClickListener kind 0 sets when
                // the alternative plan is tapped. When it is set this subscribes monthly, and
                // otherwise annually.
                if (selectedActivity.alternativeSelected) {
                    selectedActivity.subscribeMonthly();
                } else {
                    selectedActivity.subscribeAnnual();
                }
        }
    }
}
