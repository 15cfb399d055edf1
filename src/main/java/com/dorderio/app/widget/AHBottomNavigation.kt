/*
 * Extends the library's bottom navigation bar so it can take an extra bottom inset and so a
 * floating action button can track it inside a CoordinatorLayout. applyBottomOffset writes
 * bottomOffset into the parent class's private state by reflection. It then either shifts the bar
 * with a negative margin (API above 29) or makes its first child taller. refreshLayout and
 * onSizeChanged both reapply the offset before calling BottomTab.updateNavigation, so bottomOffset
 * should be set before either runs. attachFabBehavior installs or updates
 * AHBottomNavigationFabBehavior on the button.
 */
package com.dorderio.app.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorderio.app.BottomTab
import com.dorderio.invitations.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.display.dimenPixelSize
import app.core.logThrowable

class AHBottomNavigation : com.aurelhubert.ahbottomnavigation.AHBottomNavigation {

    /**
     * Extra pixels below the bar; zero or negative makes applyBottomOffset do nothing.
     */
    var bottomOffset = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun applyBottomOffset() {
        if (bottomOffset > 0) {
            try {
                // Push the offset into the library's private field
                val offsetField = com.aurelhubert.ahbottomnavigation.AHBottomNavigation::class.java.getDeclaredField("j2")
                offsetField.isAccessible = true
                offsetField.setInt(this, bottomOffset)

                // On API 30 and up, a negative bottom margin pulls the bar past its parent's edge;
                // below that, the first child grows instead, e.g. a 56 px bar with a 24 px offset
                // becomes 80 px tall.
                if (Build.VERSION.SDK_INT > 29) {
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = -bottomOffset
                    requestLayout()
                } else
                    getChildAt(0).apply {
                        layoutParams.height = R.dimen.bottom_navigation_height.dimenPixelSize + bottomOffset
                        requestLayout()
                    }
            } catch (t: Throwable) {
                // Reflection or layout failures are logged and swallowed rather than propagated.
                logThrowable(6, t)
            }
        }
    }

    fun attachFabBehavior(fab: FloatingActionButton, translationRatio: Int) {
        // Buttons outside a CoordinatorLayout are left untouched.
        if (fab.parent is CoordinatorLayout) {
            val nab = fab.layoutParams as CoordinatorLayout.LayoutParams
            val h = R.dimen.bottom_navigation_height.dimenPixelSize

            // Adds one bar height only while the margin is below it, so repeated calls don't
            // stack, e.g. 16 becomes 16 + h but 200 stays.
            nab.bottomMargin.let {
                if (it < h)
                    nab.bottomMargin = it + h
            }

            (nab.behavior as? AHBottomNavigationFabBehavior)?.apply {
                this.translationRatio = translationRatio
            } ?: run {
                nab.behavior = AHBottomNavigationFabBehavior(translationRatio)
            }
        }
    }

    fun refreshLayout() {
        // The library rebuild runs first so the offset lands on the fresh layout.
        refresh()
        applyBottomOffset()
        BottomTab.updateNavigation(this)
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        applyBottomOffset()
        BottomTab.updateNavigation(this)
    }

}
