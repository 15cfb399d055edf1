package app.core;

import android.view.KeyEvent;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

public final class ImeActionListener implements TextView.OnEditorActionListener {
    public final TextView view;
    public final Function0 action;

    /**
     * Ignores key-down events; otherwise the action's result must equal whether the action id
     * is the view's IME action id.
     */
    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        TextView targetView = this.view;
        Function0 action = this.action;
        // Action 0 is KeyEvent.ACTION_DOWN. A null event counts as not key-down.
        boolean isKeyDown = event != null && event.getAction() == 0;
        // Short-circuiting means the action is never invoked for a key-down event.
        return !isKeyDown
                && (targetView.getImeActionId() == actionId) == ((Boolean) action.invoke()).booleanValue();
    }

    public ImeActionListener(TextView view, Function0 action) {
        super();
        this.view = view;
        this.action = action;
    }
}
