/*
 * Handles clicks for three unrelated actions in one listener; the int kind passed at construction
 * picks the action, and target and argument are cast to the types that kind expects. Kind 0 starts
 * payment for a product string on the upgrade screen. Kind 1 runs an incentive for a setup
 * fragment and then dismisses it. Kind 2 passes a view holder's position to a callback.
 */
package app.listeners;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.fragments.tour.SetupTemplatesUnlocked;
import com.dorderio.app.model.Incentive;
import com.dorderio.app.utilities.SubscriptionIab;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.stripe.android.view.AddPaymentMethodListAdapter;

import app.core.FragmentUtils;
import kotlin.jvm.functions.Function1;

public final class ActionClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * target and argument are stored untyped, so a pair that does not match kind is not caught
     * here; the cast in onClick throws ClassCastException on the first click.
     */
    public ActionClickListener(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        // A kind other than 0, 1 or 2 matches no case, and the click does nothing.
        switch (kind) {
            case 0:
                UpgradeActivity upgradeActivity = (UpgradeActivity) this.target;
                String product = (String) argument;
                int requestCode = UpgradeActivity.REQUEST_NONE;
                SubscriptionIab.DefaultImpls.payForProduct(upgradeActivity, product);
                break;
            case 1:
                SetupTemplatesUnlocked fragment = (SetupTemplatesUnlocked) this.target;
                Incentive incentive = (Incentive) argument;
                int requestCode2 = SetupTemplatesUnlocked.NONE;
                ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(fragment);
                // The incentive runs only while the fragment has a ToolbarActivity, but the
                // fragment is dismissed in both cases.
                if (toolbarActivity != null) {
                    incentive.onExecute(toolbarActivity, 0, false);
                }
                fragment.dismiss();
                break;
            case 2:
                RecyclerViewHolder viewHolder = (RecyclerViewHolder) this.target;
                Function1 onClick = (Function1) argument;
                int defaultFlags2 = RecyclerViewHolder.DEFAULT_FLAGS;
                Integer validPosition = viewHolder.getValidPosition();
                // When getValidPosition gives null, the click is dropped without calling the
                // callback.
                if (validPosition != null) {
                    onClick.invoke(validPosition);
                    break;
                }
                break;
        }
    }
}
