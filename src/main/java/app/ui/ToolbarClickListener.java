/*
 * Toolbar click handler for the main activity with three actions. Action 0 opens a tracked link
 * built from a fixed campaign tag. Action 1 opens profile editing unless the app is offline. Any
 * other code runs the shared menu handler.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.EditProfileActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;

import app.core.AppLogger;
import kotlin.Pair;
import com.dorderio.app.utilities.ViewUtils;

public final class ToolbarClickListener implements View.OnClickListener {
  // Selects which of the click actions below this instance performs.
  public final int action;
  public final MainActivity activity;

  @Override
  public final void onClick(View view) {
    switch(this.action) {
      case 0:
        MainActivity mainActivity = this.activity;
        // The tag is passed already URL-encoded, with %20 standing for each space.
        AppLogger.openUrl(mainActivity, UtilsKt.buildUtmUrl("inside%20app%20menu"));
        return;
      case 1:
        ToolbarActivity toolbarActivity = this.activity;
        // In offline mode a dialog is shown and the method returns before the profile screen is
        // started.
        if (UsageKt.isOfflineMode()) {
          UtilsKt.showOfflineDialog(toolbarActivity, null, null);
          return;
        }
        // Builds the intent with no extras, because the Pair array is empty.
        toolbarActivity.startActivity(ViewUtils.createIntent(toolbarActivity, EditProfileActivity.class, new Pair[0]));
        return;
      default:
        MainActivity menuActivity = this.activity;
        UtilsKt.handleMenuClick(menuActivity);
        return;
    }
  }

  public ToolbarClickListener(MainActivity mainActivity, int i) {
    this.action = i;
    this.activity = mainActivity;
  }
}
