/*
 * Sets the editor's top bar to GONE, but only when owner.canDragElements() returns true; otherwise
 * it does nothing.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.RelativeLayout
import com.dorderio.invitations.R

class HideTopBarWhenCropping(private val owner: DesignEditorActivity) : (() -> Unit) {
    override fun invoke() {
            if (owner.canDragElements()) owner.findViewById<RelativeLayout>(R.id.rlEditorTopBar).visibility = View.GONE
        }
}
