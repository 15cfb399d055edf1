/*
 * Sets a view's bottom margin to the system window bottom inset only while the editor's pull-out
 * state is active, and to 0 otherwise. For example, an inset of 48 gives a margin of 48 when
 * active and 0 when inactive. Layout is requested only when the margin actually changes, and
 * CONSUMED stops the insets from reaching child views.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.dorderio.app.activity.main.EditorActivity

class BottomInsetsListener(
    val activity: EditorActivity
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        val bottom = if (with (activity) {
            pullOutState.isActive()
        }) insets.systemWindowInsetBottom else 0

        if (bottom != lp.bottomMargin) {
            lp.bottomMargin = bottom
            view.requestLayout()
        }

        return WindowInsetsCompat.CONSUMED
    }
}
