/*
 * Long-press handler that shows a hint toast anchored on the pressed view. It picks the text from
 * the activity's current drawer item and, when needed, the current screen.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.DrawerItem;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.DrawerActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

public final class MainActivityLongClickListener implements View.OnLongClickListener {
  public final MainActivity activity;

  @Override
  public final boolean onLongClick(View view) {
    boolean isSchedule = false;
    DrawerActivity drawerActivity = this.activity;
    if (drawerActivity.currentItem == DrawerItem.SCHEDULE) {
      isSchedule = true;
    }
    // This is the default hint. The schedule item takes precedence, and the PDF import screen is
    // checked only when the schedule item is not current.
    int fabToast = R.string.create_new;
    if (isSchedule) {
      fabToast = R.string.schedule_post;
    } else {
      ScreenFragment currentScreen = drawerActivity.getCurrentScreen();
      // A null current screen makes the comparison false, so the default text stays. On
      // IMPORT_PDF, canEditPdf chooses between the two PDF texts.
      if ((currentScreen != null ? currentScreen.getScreen() : null) == Screen.IMPORT_PDF) {
        fabToast = UsageKt.canEditPdf() ? R.string.import_and_edit : R.string.plus_pdf;
      }
    }
    // The toast helper's result is passed back as the long-click consumed flag.
    return ToasterKt.showViewToast(view, fabToast);
  }

  public MainActivityLongClickListener(MainActivity mainActivity) {
    this.activity = mainActivity;
  }
}
