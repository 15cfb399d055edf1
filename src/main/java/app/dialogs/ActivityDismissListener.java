/*
 * Closes the activity behind a dialog once that dialog is dismissed. The kind code given at
 * construction chooses which activity type to cast to.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import com.dorderio.app.RedirectActivity;
import com.dorderio.app.VideoProjectRedirectActivity;
import com.dorderio.core.activity.ToolbarActivity;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
  // 0 finishes a VideoProjectRedirectActivity, any other value a RedirectActivity
  public final int kind;

  public final Object activity;

  /**
   * The activity is stored as Object and cast only on dismissal, so a kind that does not match the
   * activity's real class fails there with ClassCastException.
   */
  public ActivityDismissListener(ToolbarActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    switch (kind) {
      case 0: {
        Activity videoProjectRedirectActivity = (VideoProjectRedirectActivity) this.activity;
        videoProjectRedirectActivity.finish();
        return;
      }
      default: {
        Activity redirectActivity = (RedirectActivity) this.activity;
        redirectActivity.finish();
        return;
      }
    }
  }
}
