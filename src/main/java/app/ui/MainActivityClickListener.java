/*
 * Click handler for the main activity. Action 0 opens the navigation drawer from the start edge.
 * Every other code forwards to the shared menu-click handler.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.DrawerActivity;

public final class MainActivityClickListener implements View.OnClickListener {
  // Selects which of the click actions below this instance performs.
  public final int action;
  public final MainActivity activity;

  @Override
  public final void onClick(View view) {
    switch(this.action) {
      case 0:
        DrawerActivity drawerActivity = this.activity;
        // 8388611 is Gravity.START
        drawerActivity.getDrawerLayout().openDrawer(8388611);
        return;
      default:
        // Uses the same handleMenuClick path as the default branch of ToolbarClickListener.
        MainActivity mainActivity = this.activity;
        UtilsKt.handleMenuClick(mainActivity);
        return;
    }
  }

  public MainActivityClickListener(MainActivity mainActivity, int i) {
    this.action = i;
    this.activity = mainActivity;
  }
}
