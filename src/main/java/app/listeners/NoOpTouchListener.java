/*
 * Consumes every touch and does nothing else, so a view given this listener never handles touches
 * itself. Both shared instances return true from both branches and differ only in kind.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.dorderio.app.activity.UpgradeActivity;

public final class NoOpTouchListener implements View.OnTouchListener {
    public final int kind;
    /**
     * The instances can be shared across views because the listener holds no state beyond kind.
     */
    public static final NoOpTouchListener DEFAULT_INSTANCE = new NoOpTouchListener(0);
    public static final NoOpTouchListener ALT_INSTANCE = new NoOpTouchListener(1);

    public NoOpTouchListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0:
                int defaultRequestCode = UpgradeActivity.REQUEST_NONE;
                return true;
            default:
                int requestNone = UpgradeActivity.REQUEST_NONE;
                return true;
        }
    }
}
