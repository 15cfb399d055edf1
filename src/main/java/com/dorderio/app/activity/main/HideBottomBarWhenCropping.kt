/*
 * Sets the editor's bottom bar to GONE, but only when owner.canDragElements() returns true;
 * otherwise it does nothing.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import com.dorderio.invitations.R

class HideBottomBarWhenCropping(private val owner: DesignEditorActivity) : (() -> Unit) {
    override fun invoke() {
            if (owner.canDragElements()) owner.findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = View.GONE
        }
}
