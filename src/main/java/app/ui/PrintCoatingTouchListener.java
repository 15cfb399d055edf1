/*
 * Touch listener for OrderPrintActivity fields. Type 0 opens the country picker for the current
 * print order, and any other type opens the coating type option picker. Both act only when the
 * finger is lifted, then call performClick and consume the event.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import app.model.PrintOrder;
import com.dorderio.app.activity.main.OrderPrintActivity;
import com.dorderio.app.model.PrintOptions;

public final class PrintCoatingTouchListener implements View.OnTouchListener {
    public final int type;
    public final OrderPrintActivity activity;

    public PrintCoatingTouchListener(OrderPrintActivity orderPrintActivity, int type) {
        this.type = type;
        this.activity = orderPrintActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.type) {
            case 0: {
                OrderPrintActivity activity = this.activity;
                // 1 is MotionEvent.ACTION_UP. Down and move events return false and are left to
                // the view.
                if (motionEvent.getAction() != 1) {
                    return false;
                }
                PrintOrder printOrder = activity.printOrder;
                // With no print order yet, the tap is still consumed but no picker opens.
                if (printOrder != null) {
                    activity.showCountryPicker(printOrder, null);
                }
                // performClick runs the view's click handling and accessibility event for the tap
                // this listener consumed.
                view.performClick();
                return true;
            }
            default: {
                OrderPrintActivity activity = this.activity;
                if (motionEvent.getAction() != 1) {
                    return false;
                }
                activity.showPrintOptionPicker(PrintOptions.Type.COATING_TYPE);
                view.performClick();
                return true;
            }
        }
    }
}
