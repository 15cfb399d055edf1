/*
 * One touch listener type with three behaviours, chosen by a fixed variant code that also fixes
 * the type of the target object. Variant 0 passes touches to a gesture detector. Variant 1 opens
 * the country picker dialog on touch release. Every other variant opens the business category
 * picker on release.
 */
package app.editor;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.tour.BrandKitCompanyCategory;
import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.core.activity.ToolbarActivity;

import app.core.FragmentUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ViewTouchListener implements View.OnTouchListener {
    public final int variant;
    public final Object target;

    public ViewTouchListener(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (variant) {
            case 0:
                {
                    // The target must match the variant; a mismatched target fails this cast.
                    GestureDetector gestureDetector = (GestureDetector) target;
                    Intrinsics.checkNotNullParameter(gestureDetector, "$gestureDetector");
                    // Only touches within the view's vertical bounds reach the gesture detector
                    return 0 <= event.getY() && event.getY() <= view.getHeight()
                            && gestureDetector.onTouchEvent(event);
                }
            case 1:
                {
                    BrandKitCompanyCategory fragment = (BrandKitCompanyCategory) target;
                    Intrinsics.checkNotNullParameter(fragment, "this$0");
                    // Opens the dialog only once, when the finger lifts, rather than on every
                    // touch event.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ToolbarActivity activity = FragmentUtils.getToolbarActivity(fragment);
                        if (activity != null) {
                            activity.showDialog(DialogScreen.COUNTRY_PICKER, true);
                        }
                    }
                    // Returning true consumes every touch event, so the view's own touch handling
                    // never runs.
                    return true;
                }
            default:
                {
                    SetupBusiness fragment = (SetupBusiness) target;
                    Intrinsics.checkNotNullParameter(fragment, "this$0");
                    // The dialog opens only when the finger lifts, once per gesture.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ToolbarActivity activity = FragmentUtils.getToolbarActivity(fragment);
                        if (activity != null) {
                            activity.showDialog(DialogScreen.BUSINESS_CATEGORY_PICKER, true);
                        }
                    }
                    // Consuming the event keeps the view's own touch handling from running.
                    return true;
                }
        }
    }
}
