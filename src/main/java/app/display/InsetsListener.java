/*
 * Pads a view by the system window insets plus fixed extra amounts whenever insets are dispatched
 * to it. It then hands the same insets to an optional callback and returns them unconsumed.
 */
package app.display;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import app.util.BillingUtils;

public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final boolean applyHorizontal;
    public final int left;
    public final int right;
    public final int bottom;
    public final boolean applyBottom;
    public final Function2<? super View, ? super WindowInsetsCompat, Unit> callback;

    public InsetsListener(boolean applyHorizontal, int left, int right, int bottom, boolean applyBottom, Function2<? super View, ? super WindowInsetsCompat, Unit> callback) {
        this.applyHorizontal = applyHorizontal;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.applyBottom = applyBottom;
        this.callback = callback;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Horizontal mode sets all four sides at once. Left and right get inset plus extra, and
        // top keeps the current padding. Bottom is the extra plus the bottom inset only with
        // applyBottom, e.g. inset 48 and bottom 16 give 64, or 16 without applyBottom.
        if (applyHorizontal)
            v.setPadding(
                    insets.getSystemWindowInsetLeft() + left,
                    v.getPaddingTop(),
                    insets.getSystemWindowInsetRight() + right,
                    bottom + (applyBottom ? insets.getSystemWindowInsetBottom() : 0));
        else {
            // Without horizontal mode only the bottom changes, and only with applyBottom, through
            // BillingUtils with inset plus extra.
            if (applyBottom)
                BillingUtils.applyBottomInset(v, insets.getSystemWindowInsetBottom() + bottom);
        }
        if (callback != null)
            callback.invoke(v, insets);
        return insets;
    }
}
