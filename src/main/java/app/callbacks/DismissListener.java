package app.callbacks;

import screens.ScreenRef;

/**
 * Base callback set; ViewListener adds view-specific callbacks on top of it.
 */
public interface DismissListener {

  boolean onOptionChosen(ScreenRef ownerRef);

  void onDismiss();
}
