/*
 * Base for brand kit lists whose items can be played, tracking one selectedItem that gets its own
 * view type 187 so its row can render differently. selectItem, play buttons and row clicks move
 * the selection, and clearSelection hides the playing holder's progress, resets the field and
 * calls scrollTo on the item's position. The selection is also dropped when the list becomes
 * invisible, on pause, and when a playing row scrolls off the screen. Subclasses decide through
 * isPlaying whether a given view is currently playing.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.model.BrandKitItem
import com.dorderio.app.utilities.fetchWithDefaultTimeout
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.invitations.R
import app.core.isAttached

abstract class PlayableBrandKitElements<T : BrandKitItem> : BrandKitElements<T>() {

    /**
     * Compared with == against list items, so equality decides which row is selected; null means
     * nothing is selected.
     */
    @JvmField
    var selectedItem: T? = null

    abstract fun isPlaying(playingView: View, ignoreItemInView: Boolean): Boolean

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)

        activity?.fetchWithDefaultTimeout()

        // Registered here so that a playing row leaving the screen stops showing progress.
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) { }

            override fun onChildViewDetachedFromWindow(view: View) {
                // Runs only while the fragment is attached, and the selection is cleared only when
                // the detached row still maps to a valid position holding the selected item.
                if (isPlaying(view, true) && isAttached) {
                    val holder = recyclerView.findContainingViewHolder(view) as? PlayableBrandKitElements<T>.PlayableViewHolder
                    if (holder != null) {
                        holder.hideProgress()
                        val position = holder.getValidPosition()
                        val item = position?.let { items[position] }
                        if (position != null && item != null && item == selectedItem) {
                            selectedItem = null
                            scrollTo(position)
                        }
                    }
                }
            }
        })
    }

    override fun setVisibleToUser(visibleToUser: Boolean) {
        super.setVisibleToUser(visibleToUser)

        if (!visibleToUser)
           clearSelection()
    }

    // The selected item gets its own view type
    override fun getItemViewType(position: Int): Int =
        if (items[position] == selectedItem) 187 else super.getItemViewType(position)

    open fun selectItem(item: T) {
        // Reselecting the same item does nothing; a different item first clears the old selection,
        // so its holder hides progress before the new item is scrolled to.
        if (item != selectedItem) {
            if (selectedItem != null) {
                clearSelection()
            }
            selectedItem = item
            scrollTo(items.indexOf(item))
        }
    }

    fun clearSelection() {
        // Nothing happens if the selected item is no longer in items, and in that case
        // selectedItem stays set.
        selectedItem?.let { playing ->
            if (items.contains(playing)) {
                // The list index is converted with toAdapterPosition before the holder lookup, and
                // the holder is null when that row is not laid out.
                val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(playing))) as? PlayableBrandKitElements<T>.PlayableViewHolder
                holder?.also { h ->
                    if (isPlaying(h.itemView, false))
                        h.hideProgress()
                }
                selectedItem = null
                scrollTo(items.indexOf(playing))
            }
        }
    }

    fun updateSelectedItem() {
        // Hides progress on the selected row but, unlike clearSelection, keeps the selection.
        selectedItem?.let { item ->
            if (items.contains(item) && isAttached) {
                (recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(item))) as? PlayableBrandKitElements<T>.PlayableViewHolder)?.hideProgress()
            }
        }
    }

    override fun onPause() {
        clearSelection()
        super.onPause()
    }

    abstract inner class PlayableViewHolder(view: View) : NamedElementViewHolder(view) {
        val progressBar: View = view.findViewById(R.id.progressBar)

        abstract fun hideProgress()
    }

    abstract inner class PlayableMediaViewHolder(view: View) : NamedElementViewHolder(view) {
        init {
            val bPlay: View = view.findViewById(R.id.bPlay)

            // The click passes the holder's position, so the item selected is the one at that
            // index in items.
            setOnPositionClickListener(bPlay) { position ->
                selectItem(items[position])
            }
        }
    }

    open inner class PlayClickViewHolder(view: View) : RecyclerListFragment2<T>.AbstractItemHolder(view) {
        init {
            // Any click on this row clears the current selection.
            view.setOnClickListener { clearSelection() }
        }
    }
}
