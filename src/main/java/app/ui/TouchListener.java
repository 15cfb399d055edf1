/*
 * Touch handler shared by four screens. The action code picks the target's type and the reaction,
 * and each reaction fires only when the finger lifts. It shows an alignment hint on the design
 * editor, a paper-type picker on the print screen, a country picker on registration, or a board
 * picker on scheduling. The last three also call performClick, so the view's click and
 * accessibility handling still run.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.OrderPrintActivity;
import com.dorderio.app.activity.main.Registration;
import com.dorderio.app.activity.main.SchedulePostActivity;
import com.dorderio.app.model.PrintOptions;
import com.dorderio.app.utilities.App;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

import java.util.Iterator;

import app.model.SocialAccount;

public final class TouchListener implements View.OnTouchListener {
  // Selects which of the touch actions below this instance performs.
  public final int action;
  /**
   * Must be the type that the action expects, because a mismatch throws ClassCastException on the
   * first touch.
   */
  public final Object target;

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    boolean handled = false;
    // Action 1 is MotionEvent.ACTION_UP.
    switch(this.action) {
      case 0:
        DesignEditorActivity designEditorActivity = (DesignEditorActivity) this.target;
        if (motionEvent.getAction() == 1) {
          ToasterKt.iToastRes(designEditorActivity, R.string.select_two_or_more_elements_for_other_alignment_options);
        }
        // Returns true for every event, so the view's own touch handling never runs for this view.
        return true;
      case 1:
        OrderPrintActivity orderPrintActivity = (OrderPrintActivity) this.target;
        if (motionEvent.getAction() == 1) {
          orderPrintActivity.showPrintOptionPicker(PrintOptions.Type.PAPER_TYPE);
          view.performClick();
          handled = true;
        }
        // Down and move events return false, which leaves them to the view's normal handling.
        return handled;
      case 2:
        Registration registration = (Registration) this.target;
        if (motionEvent.getAction() == 1) {
          registration.getActivity().showDialog(DialogScreen.COUNTRY_PICKER, true);
          view.performClick();
          handled = true;
        }
        return handled;
      default:
        SchedulePostActivity schedulePostActivity = (SchedulePostActivity) this.target;
        if (motionEvent.getAction() == 1) {
          SocialAccount pinterestAccount = null;
          // Finds the first selected target whose app is App.PINTEREST. If there is none, no
          // picker opens but the click is still performed.
          Iterator<SocialAccount> iterator = schedulePostActivity.getSelectedTargets$invitations().iterator();
          while (iterator.hasNext()) {
            SocialAccount account = iterator.next();
            if (account.getApp() == App.PINTEREST) {
              pinterestAccount = account;
              break;
            }
          }
          if (pinterestAccount != null) {
            schedulePostActivity.showBoardPicker(pinterestAccount);
          }
          view.performClick();
          return true;
        }
        // Non-lift events return false here.
        return handled;
    }
  }

  public TouchListener(Object obj, int i) {
    this.action = i;
    this.target = obj;
  }
}
