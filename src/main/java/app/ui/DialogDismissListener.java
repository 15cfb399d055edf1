/*
 * One dismiss handler for three dialogs, where the integer action picks the reaction and decides
 * which screen type the stored target is cast to. Action 0 clears the design editor's activeDialog
 * reference. Action 1 shows a cancellation toast and finishes the profile editor. Any other value
 * dismisses the rating dialog fragment.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.EditProfileActivity;
import com.dorderio.app.fragments.tour.RateExperience;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
  // Selects which of the dismiss actions below this instance performs.
  public final int action;
  /**
   * Must be the type that the action expects, because a mismatch throws ClassCastException when
   * the dialog is dismissed.
   */
  public final Object target;

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    switch(this.action) {
      case 0:
        DesignEditorActivity designEditorActivity = (DesignEditorActivity) this.target;
        designEditorActivity.activeDialog = null;
        return;
      case 1:
        Activity editProfileActivity = (EditProfileActivity) this.target;
        ToasterKt.iToastRes(editProfileActivity, R.string.request_cancelled);
        editProfileActivity.finish();
        return;
      default:
        DialogScreenFragment rateExperience = (RateExperience) this.target;
        rateExperience.dismiss();
        return;
    }
  }

  public DialogDismissListener(Object obj, int i) {
    this.action = i;
    this.target = obj;
  }
}
