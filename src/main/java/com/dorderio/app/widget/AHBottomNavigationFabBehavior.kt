/*
 * Moves a floating action button vertically to follow either a Snackbar or the library bottom
 * navigation bar inside a CoordinatorLayout. layoutDependsOn registers both view kinds as
 * dependencies. The coordinator then calls onDependentViewChanged on each of their moves, and that
 * call goes through positionButton. Both branches put the button's y at the dependency's y minus
 * the button's bottom margin, shifted by the dependency's translation scaled by translationRatio.
 * lastSnackbarTime gives Snackbar moves priority for 30 ms. When a Snackbar is removed, the button
 * is placed against the navigation bar again.
 */
package com.dorderio.app.widget

import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

class AHBottomNavigationFabBehavior(
    var translationRatio: Int
) : CoordinatorLayout.Behavior<View>() {

    /**
     * Wall-clock milliseconds of the last Snackbar-driven placement; 0 until the first one, so bar
     * moves are not blocked at first.
     */
    var lastSnackbarTime = 0L

    fun positionButton(child: FloatingActionButton, dependency: View) {
        if (dependency is Snackbar.SnackbarLayout) {
            lastSnackbarTime = System.currentTimeMillis()

            val nab = (child.layoutParams as ViewGroup.MarginLayoutParams).run { bottomMargin }
            val desiredBase = dependency.y - nab
            val ratio = translationRatio.toFloat()
            // Translation is scaled by ratio over the dependency's height, e.g. ratio 2, height
            // 100, translationY 50 gives an offset of -1 px.
            val desiredOffset = -(dependency.translationY * ratio / dependency.height)
            val desired = desiredBase + desiredOffset
            child.y = desired
        }
        else if (dependency is com.aurelhubert.ahbottomnavigation.AHBottomNavigation) {
            // Update the FAB position only if a Snackbar didn't update it in the last 30 ms
            if (System.currentTimeMillis() - lastSnackbarTime < 30L)
                return

            val nab = (child.layoutParams as ViewGroup.MarginLayoutParams).run { bottomMargin }
            val desiredBase = dependency.y - nab
            val ratio = translationRatio.toFloat()
            val desiredOffset = -(dependency.translationY * ratio / dependency.height)
            val desired = desiredBase + desiredOffset
            child.y = desired
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Throws ClassCastException if this behavior is attached to anything other than a
        // FloatingActionButton.
        val button = child as FloatingActionButton
        return dependency is Snackbar.SnackbarLayout ||
                dependency is com.aurelhubert.ahbottomnavigation.AHBottomNavigation ||
                super.layoutDependsOn(parent, button, dependency)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val fab = child as FloatingActionButton
        positionButton(fab, dependency)
        return super.onDependentViewChanged(parent, fab, dependency)
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        val fab = child as FloatingActionButton
        if (dependency is Snackbar.SnackbarLayout)
            // After a Snackbar goes away, the first navigation-bar dependency found, if any,
            // repositions the button; with none, it stays where the Snackbar left it.
            parent.getDependencies(child).mapNotNull { it as? com.aurelhubert.ahbottomnavigation.AHBottomNavigation }.firstOrNull()
                ?.let { positionButton(fab, it) }
        return super.onDependentViewRemoved(parent, fab, dependency)
    }

}
