/*
 * Has two actions chosen by kind. Kind 0 opens the app at the schedule tab. Any other kind scrolls
 * the upgrade screen's ScrollView all the way with fullScroll.
 */
package app.listeners;

import android.view.View;
import android.widget.ScrollView;

import com.dorderio.app.BottomTab;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;

public final class UpgradeTabClickListener implements View.OnClickListener {
    public final UpgradeActivity activity;
    public final int kind;

    public UpgradeTabClickListener(UpgradeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                UpgradeActivity scheduleActivity = activity;
                int requestNone = UpgradeActivity.REQUEST_NONE;
                UpgradeActivity upgradeActivity = scheduleActivity;
                StringBuilder sb = new StringBuilder();
                sb.append("tab/");
                // The link is built the same way as the create-tab link in
                // UpgradeActionClickListener, but with BottomTab.SCHEDULE.
                sb.append(HelpersKt.lowerCaseName(BottomTab.SCHEDULE));
                UtilsKt.openApp(upgradeActivity, App.DORDERIO, sb.toString(), false);
                return;
            default:
                UpgradeActivity scrollActivity = activity;
                int requestNone2 = UpgradeActivity.REQUEST_NONE;
                ScrollView scrollView = scrollActivity.scrollView;
                // fullScroll is given the direction constant 130. If the activity has no
                // scrollView, the click is ignored.
                if (scrollView != null) {
                    scrollView.fullScroll(130);
                    return;
                }
                return;
        }
    }
}
