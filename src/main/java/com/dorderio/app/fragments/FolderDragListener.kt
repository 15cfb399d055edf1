package com.dorderio.app.fragments

import android.view.View
import com.dorderio.core.base.recycler.Recycler

/** A folder list over which items of a list are dragged into folders. */
interface FolderDragListener {
    /** The folder view a dragged item currently hovers over. */
    var dragView: View?

    val recycler: Recycler<*>

    /** A view holder that items can be dropped on. */
    interface DragTarget {
        /** The folder a drop moves the item into; null moves it to the parent of the shown folder. */
        val parent: Any?

        /** A view of the holder that moves a dropped item up a folder. */
        val backView: View?
            get() = null

        val isDraggable: Boolean
            get() = false

        val elevation: Float
            get() = 0f

        val itemWidthFraction: Float
            get() = 1f

        val overlayView: View?
            get() = null

        val isAppStateSection: Boolean
            get() = false
    }
}
