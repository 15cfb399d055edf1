/*
 * Handles three upgrade-screen buttons chosen by kind: 0 opens the app at the create tab, 1
 * scrolls down by the overview block's height, and any other kind subscribes monthly.
 */
package app.listeners;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorderio.app.BottomTab;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;

import com.dorderio.invitations.R;

public final class UpgradeActionClickListener implements View.OnClickListener {
    public final int kind;
    public final UpgradeActivity activity;

    public UpgradeActionClickListener(UpgradeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                UpgradeActivity createActivity = activity;
                int requestNone = UpgradeActivity.REQUEST_NONE;
                UpgradeActivity upgradeActivity = createActivity;
                StringBuilder sb = new StringBuilder();
                sb.append("tab/");
                // The link path is "tab/" followed by lowerCaseName of BottomTab.CREATE, and the
                // trailing false is passed on to openApp. UpgradeTabClickListener and
                // UpgradeNavClickListener build their tab links the same way.
                sb.append(HelpersKt.lowerCaseName(BottomTab.CREATE));
                UtilsKt.openApp(upgradeActivity, App.DORDERIO, sb.toString(), false);
                return;
            case 1:
                UpgradeActivity scrollActivity = activity;
                int requestNone1 = UpgradeActivity.REQUEST_NONE;
                ScrollView scrollView = scrollActivity.scrollView;
                if (scrollView != null) {
                    // The target y is llOverview's height measured at click time, so the scroll
                    // follows that block's current layout. With a null scrollView the click does
                    // nothing.
                    scrollView.smoothScrollTo(0, ((LinearLayout) scrollActivity.findCachedView(R.id.llOverview)).getHeight());
                    return;
                }
                return;
            default:
                UpgradeActivity monthlyActivity = activity;
                int requestNone2 = UpgradeActivity.REQUEST_NONE;
                monthlyActivity.subscribeMonthly();
                return;
        }
    }
}
