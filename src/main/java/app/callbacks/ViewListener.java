/*
 * Adds view long-press and view-state-prepared callbacks to the dismiss callbacks; the state
 * callback receives an options Bundle.
 */
package app.callbacks;

import android.os.Bundle;
import android.view.View;

public interface ViewListener extends DismissListener {

  boolean onViewLongPress(View anchor);

  void onViewStatePrepared(View anchor, Bundle options);
}
