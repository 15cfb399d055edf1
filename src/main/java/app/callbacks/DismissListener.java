/*
 * Callback pair that reports an option chosen for an owner screen, and reports a dismissal.
 */
package app.callbacks;

import com.dorderio.core.base.ScreenRef;

public interface DismissListener {

  boolean onOptionChosen(ScreenRef ownerRef);

  void onDismiss();
}
