package app.callbacks;

/**
 * A click action with no arguments, run by the click dispatchers.
 */
public interface Callback {

  void invoke();
}
