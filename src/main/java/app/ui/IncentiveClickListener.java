/*
 * Runs the stored incentive against the main activity and then closes that activity's navigation
 * drawer.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.model.Incentive;
import com.dorderio.core.activity.DrawerActivity;

public final class IncentiveClickListener implements View.OnClickListener {
  public final Incentive incentive;
  public final MainActivity activity;

  @Override
  public final void onClick(View view) {
    Incentive incentive = this.incentive;
    DrawerActivity drawerActivity = this.activity;
    Incentive.onExecute(incentive, drawerActivity, 0, false, 6, null);
    // Runs only after onExecute returns, so an exception there leaves the drawer open.
    drawerActivity.closeDrawer();
  }

  public IncentiveClickListener(Incentive incentive, MainActivity mainActivity) {
    this.incentive = incentive;
    this.activity = mainActivity;
  }
}
