/*
 * Lets a device media picker mark one item at a time as selected for playing. A click on a
 * PlayableMediaViewHolder's play button stores the item in selectedMedia and rebinds its row, and
 * getItemViewType then reports that row as type 1. The selection is dropped when the picker turns
 * invisible, when it pauses, or when the selected row detaches from the window. Each of these
 * paths refreshes the row's ProgressMediaViewHolder, clears selectedMedia and scrolls back to the
 * item. Subclasses choose which views take part through canPlayView.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Media
import com.dorderio.invitations.R
import app.core.isAlive

abstract class DevicePlayableMediaPicker : DeviceMediaPicker() {

    var selectedMedia: Media? = null

    /**
     * Acts only while the selected item is still in items; updateState runs before selectedMedia
     * is cleared, so the holder still sees the old selection when it updates.
     */
    private fun deselectMedia() {
        selectedMedia?.let { mediaPlayed ->
            if (mediaPlayed in items) {
                val pos = items.indexOf(mediaPlayed)
                (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(pos)) as? ProgressMediaViewHolder)?.run {
                    if (canPlayView(itemView, false)) updateState()
                }
                selectedMedia = null
                scrollTo(items.indexOf(mediaPlayed))
            }
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(v: View) {
                // Only views the subclass accepts with detaching = true are handled, and only
                // while isAlive holds.
                if (canPlayView(v, detaching = true) && isAlive) {
                    (recyclerView.findContainingViewHolder(v) as? ProgressMediaViewHolder)?.run {
                        updateState()
                        val pos = getValidPosition()
                        val item = pos?.let { items[it] }
                        // Clears the selection only when the detached row holds the selected item,
                        // so recycling other rows leaves it alone.
                        if (pos != null && item != null && item == selectedMedia) {
                            selectedMedia = null
                            scrollTo(pos)
                        }
                    }
                }
            }

            override fun onChildViewAttachedToWindow(v: View) {
            }
        })
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)

        if (!visible)
            deselectMedia()
    }

    /**
     * Example: allowMultiple in video mode gives 3 columns; allowSingle, or video mode without
     * allowMultiple, gives 2; anything else gives 1.
     */
    override val spanCount get() =
        if (allowMultiple && isVideoMode) 3
        else if (allowSingle || isVideoMode) 2
        else 1

    /**
     * Type 1 marks only the selected row, so the adapter can give it its own layout; every other
     * row keeps the parent's type.
     */
    override fun getItemViewType(position: Int) =
        if (items[position] == selectedMedia) 1
        else super.getItemViewType(position)

    override fun onPause() {
        deselectMedia()
        super.onPause()
    }

    abstract fun canPlayView(view: View, detaching: Boolean): Boolean

    fun refreshSelectedHolder() {
        val item = selectedMedia

        if (item != null && item in items && isAlive) {
            val pos = items.indexOf(item)

            val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(pos)) as? ProgressMediaViewHolder
            holder?.updateState()
        }
    }

    abstract inner class ProgressMediaViewHolder(v: View) : BaseItemHolder(v, true) {
        val progressBar: View = v.findViewById(R.id.progressBar)

        abstract fun updateState()
    }

    abstract inner class PlayableMediaViewHolder(v: View) : BaseItemHolder(v, true) {
        init {
            setOnPositionClickListener(v.findViewById<View>(R.id.bPlay)) {
                if (selectedMedia != null)
                    deselectMedia()

                // Any earlier selection is cleared first, so at most one item is selected;
                // rebinding the row makes getItemViewType return 1 for it.
                selectedMedia = items[it]
                notifyItemChanged(toAdapterPosition(it))
            }
        }
    }
}
