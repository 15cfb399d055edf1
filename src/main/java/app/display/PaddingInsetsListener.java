/*
 * Pads a view by the top, left and right system window insets plus fixed extras when insets are
 * dispatched, and returns the insets unchanged.
 */
package app.display;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.util.BillingUtils;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final boolean applyHorizontal;
    public final int left;
    public final int right;
    public final int top;

    /**
     * The arguments come as left, top, right, unlike the order the fields are declared in.
     */
    public PaddingInsetsListener(boolean applyHorizontal, int left, int top, int right) {
        this.applyHorizontal = applyHorizontal;
        this.left = left;
        this.top = top;
        this.right = right;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Horizontal mode replaces three sides and keeps the bottom padding, e.g. top inset 24
        // with top 8 gives 32. Otherwise only the top is set, through BillingUtils.
        if (applyHorizontal)
            v.setPadding(
                    insets.getSystemWindowInsetLeft() + left,
                    insets.getSystemWindowInsetTop() + top,
                    insets.getSystemWindowInsetRight() + right,
                    v.getPaddingBottom());
        else
            BillingUtils.applyTopInset(v, insets.getSystemWindowInsetTop() + top);
        return insets;
    }
}
