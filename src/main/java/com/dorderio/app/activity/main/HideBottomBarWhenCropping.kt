package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import app.dialogs.ViewIds

class HideBottomBarWhenCropping(private val owner: DesignEditorActivity) : (() -> Unit) {
    override fun invoke() {
            // Hidden only when elements can be dragged; nothing here shows it again.
            if (owner.canDragElements()) owner.findViewById<LinearLayout>(ViewIds.llEditorBottomBar).visibility = View.GONE
        }
}
