/*
 * Forwards a click to one of three handlers chosen by kind: plan selection on the upgrade screen,
 * replaying a menu item through MainActivity.onOptionsItemSelected, or the invite click of a team
 * screen's add-user holder. target and argument are cast to the types for that kind at click time.
 * Any other kind does nothing.
 */
package app.listeners;

import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.TeamActivity;
import com.stripe.android.view.PaymentMethodsAdapter;

public final class DelegatingClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final Object argument;

    public DelegatingClickListener(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                UpgradeActivity upgradeActivity = (UpgradeActivity) this.target;
                View bUpgradeAnnually = (View) argument;
                int requestNone = UpgradeActivity.REQUEST_NONE;
                // The first click on this plan only selects it: it sets alternativeSelected, marks
                // the clicked view selected and the annual button unselected, and refreshes prices
                // for the current payment method. A later click, with the flag already set,
                // subscribes monthly.
                if (upgradeActivity.alternativeSelected) {
                    upgradeActivity.subscribeMonthly();
                } else {
                    upgradeActivity.alternativeSelected = true;
                    upgradeActivity.setPlanSelected(view, true);
                    upgradeActivity.setPlanSelected(bUpgradeAnnually, false);
                    upgradeActivity.updatePrices(upgradeActivity.getPaymentMethod());
                }
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) this.target;
                MenuItem item = (MenuItem) argument;
                int startIndex = MainActivity.startIndex;
                mainActivity.onOptionsItemSelected(item);
                break;
            case 2:
                // The holder, its TeamActivity and the clicked view are passed to a static handler
                // on the holder class.
                TeamActivity.AddUserViewHolder.onInviteClick((TeamActivity.AddUserViewHolder) this.target, (TeamActivity) argument, view);
                break;
        }
    }
}
