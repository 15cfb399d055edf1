/*
 * Touch listener for OrderPrintActivity option fields. Type 0 opens the paper size picker, and any
 * other type opens the side type picker, each only on finger lift.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.dorderio.app.activity.main.OrderPrintActivity;
import com.dorderio.app.model.PrintOptions;

public final class PrintOptionTouchListener implements View.OnTouchListener {
    public final int type;
    public final OrderPrintActivity activity;

    public PrintOptionTouchListener(OrderPrintActivity orderPrintActivity, int type) {
        this.type = type;
        this.activity = orderPrintActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.type) {
            case 0: {
                OrderPrintActivity activity = this.activity;
                // 1 is MotionEvent.ACTION_UP. Other actions return false and are not consumed.
                if (motionEvent.getAction() != 1) {
                    return false;
                }
                activity.showPrintOptionPicker(PrintOptions.Type.PAPER_SIZE);
                // performClick keeps the view's click and accessibility handling, and returning
                // true consumes the touch.
                view.performClick();
                return true;
            }
            default: {
                OrderPrintActivity activity = this.activity;
                if (motionEvent.getAction() != 1) {
                    return false;
                }
                activity.showPrintOptionPicker(PrintOptions.Type.SIDE_TYPE);
                view.performClick();
                return true;
            }
        }
    }
}
