/*
 * Turns taps into broadcast commands. Each shared static instance holds one action code. On click
 * it posts either a named Event or, for create, the CREATE drawer item on the default EventBus,
 * and whatever receives these reacts to the posted command. None of the instances touch the view
 * that was tapped.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.DrawerItem;
import com.dorderio.app.model.Event;

import app.core.AppLogger;
import de.greenrobot.event.EventBus;

public final class DrawerEventClickListener implements View.OnClickListener {
  // Selects which command below this shared instance sends.
  public final int action;
  public static final DrawerEventClickListener create;
  public static final DrawerEventClickListener fab;
  public static final DrawerEventClickListener fontPicker;
  public static final DrawerEventClickListener hidePicker;
  public static final DrawerEventClickListener pageOrder;
  public static final DrawerEventClickListener search;
  public static final DrawerEventClickListener undo;

  static {
    // Each code from 0 to 6 gets one shared instance, and each code must match a branch of the
    // switch in onClick.
    create = new DrawerEventClickListener(1);
    search = new DrawerEventClickListener(2);
    pageOrder = new DrawerEventClickListener(3);
    hidePicker = new DrawerEventClickListener(4);
    fontPicker = new DrawerEventClickListener(5);
    undo = new DrawerEventClickListener(6);
    fab = new DrawerEventClickListener(0);
  }

  @Override
  public final void onClick(View view) {
    switch(this.action) {
      case 0:
        // Every named Event here is posted with a 0L argument.
        new Event("cmdFabPressed").post(0L);
        return;
      case 1:
        // Only this branch uses the EventBus directly, and it sends a DrawerItem value instead of
        // a named Event.
        EventBus.getDefault().post(DrawerItem.CREATE);
        return;
      case 2:
        new Event("cmdShowSearchOptions").post(0L);
        return;
      case 3:
        new Event("cmdShowPageOrder").post(0L);
        return;
      case 4:
        new Event("cmdHidePullOutPicker").post(0L);
        return;
      case 5:
        // Only the font picker tap is logged before its command is posted.
        AppLogger.logDebug("Editor: ivEditorShowFont tapped");
        new Event("cmdShowFontPicker").post(0L);
        return;
      // Code 6 lands here, and so does any code outside 0 to 5, so an unexpected code still posts
      // cmdUndo.
      default:
        new Event("cmdUndo").post(0L);
        return;
    }
  }

  public DrawerEventClickListener(int i) {
    this.action = i;
  }
}
