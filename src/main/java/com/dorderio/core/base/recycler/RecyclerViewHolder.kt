/*
 * Base holder for one RecyclerView row that works with a Recycler<T>, which it holds only through
 * a weak reference. It turns the adapter position into a data position with the recycler's
 * getSpanIndexOf, and it checks that position against the adapter's item count, the view type and
 * the item, header and footer counts before passing clicks to the recycler. Helpers put off
 * callbacks until the views are laid out and the fragment is ready. Image and video-frame loads
 * are passed to the recycler, with this holder or a given caller attached.
 */
package com.dorderio.core.base.recycler

import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.getToolbarActivityFromView
import com.dorderio.core.util.isFullyLaidOut
import com.dorderio.core.util.onLaidOut
import com.squareup.picasso.RequestCreator
import app.core.PreDrawListener
import app.core.ViewDetachListener
import app.core.ViewLifecycleHelper
import app.core.isReady
import java.io.File
import java.lang.ref.WeakReference

/**
 * When clickable is true, init makes the row its own click and long-click listener, and
 * getValidPosition accepts only positions inside the item list; otherwise the accepted range also
 * takes in header and footer offsets.
 */
abstract class RecyclerViewHolder<T>(recycler: Recycler<T>?, itemView: View, @Suppress("MemberVisibilityCanBePrivate") val clickable: Boolean) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

    companion object {
        const val DEFAULT_FLAGS: Int = 0
    }

    /**
     * Held weakly so a holder does not keep its recycler alive; once the recycler is collected,
     * most methods return early, return null or do nothing.
     */
    private val recyclerRef = WeakReference(recycler)

    init {
        if (clickable) {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }
    }

    /**
     * Runs l at once only if the activity is absent, or is not changing configuration and has its
     * window laid out, and also the view is fully laid out, the fragment is absent or ready, and
     * the row is attached to a parent. Otherwise l waits for the pre-draw listener below. Nothing
     * runs if the recycler is gone.
     */
    fun <V : View> whenViewLaidOut(view: V, l: (V) -> Unit) {
        val recycler = getRecycler() ?: return
        val itemView = itemView
        val f = recycler.fragment
        val activity = view.getToolbarActivityFromView()

        if ((activity == null || !activity.isConfigurationChanging && activity.isWindowLaidOut()) && view.isFullyLaidOut && (f == null || f.isReady) && itemView.parent != null)
            l(view)
        else {
            // Defer until the view is laid out, dropping the listeners once it is detached
            val helper = ViewLifecycleHelper()

            // The lambda passed here is how l later reaches the deferred view; PreDrawListener
            // also gets the row, the fragment and the shared helper.
            val preDrawListener = PreDrawListener(view, itemView, f, helper) { l(view) }
            val viewAttachListener = ViewDetachListener(helper)
            // The helper links the two listeners only through weak references, so it does not keep
            // either of them alive.
            helper.preDrawListener = WeakReference(preDrawListener)
            helper.attachListener = WeakReference(viewAttachListener)

            val observer = view.viewTreeObserver
            observer?.addOnPreDrawListener(preDrawListener)

            view.addOnAttachStateChangeListener(viewAttachListener)
        }
    }

    /**
     * A click calls l only when getValidPosition finds a position, so clicks on a holder that
     * shows no item are ignored.
     */
    fun setOnPositionClickListener(v: View, l: (Int) -> Unit) = v.setOnClickListener { getValidPosition()?.let(l) }

    /**
     * Returns null and calls nothing when there is no valid position; the recycler is used only
     * after getValidPosition has found it.
     */
    fun onItemClick(view: View, longClick: Boolean) =
        getValidPosition()?.let { position ->
            if (longClick)
                getRecycler()!!.onItemLongClick(view, position)
            else
                getRecycler()!!.onItemClick(view, position)
        }

    /**
     * Subclasses fill the row's views from item here.
     */
    abstract fun bindItem(position: Int, item: T): Unit

    open fun onItemBound(position: Int, item: T) { }

    open fun onItemSelected(position: Int) { }
    open fun onViewAttached() { }
    open fun close() { }

    /**
     * Returns -1 unchanged when the holder has no adapter position, and returns the raw adapter
     * position if the recycler is gone.
     */
    fun getDataPosition(): Int {
        var position = adapterPosition

        if (position > -1)
            getRecycler()?.let {
                position = it.getSpanIndexOf(position)
            }

        return position
    }

    fun getRecycler() = recyclerRef.get()

    /** The recycler this holder belongs to, while it lives. */
    val recycler: Recycler<T>?
        @JvmName("recyclerOrNull") get() = recyclerRef.get()

    /** The position of the bound item, null while the holder shows none. */
    val positionOrNull: Int?
        get() = getValidPosition()

    /** The data position of the bound item, as an index into the recycler's items. */
    val dataIndex: Int
        get() = getDataPosition()

    /** Runs [onLayout] once this view is laid out, while the recycler's screen lives. */
    fun <V : View> V.onLaidOutInRecycler(onLayout: V.() -> Unit) = onLaidOut(getRecycler()?.fragment, onLayout)

    /** The data position of the item this holder shows (-1 while it shows none). */
    @get:JvmName("dataPositionValue")
    val dataPosition: Int
        get() = getDataPosition()

    val itemPosition: Int
        get() = getDataPosition()

    val boundPosition: Int
        get() = getDataPosition()

    /**
     * Returns a data position only if the recycler has adapter3, the adapter position is below its
     * itemCount, the view type is at least -3 and the mapped position lies in range. For example,
     * with 5 items a clickable holder accepts 0 to 4. A non-clickable holder with footerCount 1
     * and headerCount 2 accepts -1 to 6.
     */
    fun getValidPosition(): Int? {
        val position = adapterPosition

        if (getRecycler()?.adapter3 != null && position > -1 && position < getRecycler()!!.adapter3!!.itemCount) {
            val dataPosition = getRecycler()!!.getSpanIndexOf(position)

            // Only view types above -4 map to a data position
            if ((getRecycler()!!.recyclerView.getChildViewHolder(itemView)?.itemViewType ?: 0) >= -3) {
                val minPosition = if (clickable) 0 else -(getRecycler()!!.footerCount)
                val maxPosition = (getRecycler()!!.items.size + if (clickable) 0 else getRecycler()!!.headerCount)

                if (dataPosition in minPosition until maxPosition)
                    return dataPosition
            }
        }

        return null
    }

    /**
     * Each loader passes null as the recycler's third argument and does nothing if the recycler is
     * gone.
     */
    fun <C: RecyclerViewHolder<T>> loadImageFile(file: File?, imageView: ImageView, transition: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit), fields: ((C, Boolean) -> Unit)? = null) {
        getRecycler()?.loadImage(file, imageView, null, transition, caller, modification, fields)
    }

    fun <C: RecyclerViewHolder<T>> loadImageUrl(url: String?, imageView: ImageView, transition: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit), fields: ((C, Boolean) -> Unit)? = null) {
        getRecycler()?.loadImage(url, imageView, null, transition, caller, modification, fields)
    }

    fun <C: RecyclerViewHolder<T>> loadVideoFrame(path: String, imageView: ImageView, time: Long = 0L, transition: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, fields: ((C, Boolean) -> Unit)? = null) {
        getRecycler()?.loadVideoThumbnail(path, imageView, null, time, transition, caller, modification, fields)
    }

    fun <C: RecyclerViewHolder<T>> loadImage(@DrawableRes imageRes: Int, imageView: ImageView, transition: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit), fields: ((C, Boolean) -> Unit)? = null) {
        getRecycler()?.loadImage(imageRes, imageView, null, transition, caller, modification, fields)
    }

    /**
     * Overload for a String that gives the same result as loadImageUrl.
     */
    fun <C: RecyclerViewHolder<T>> loadImage(url: String?, imageView: ImageView, transition: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit), fields: ((C, Boolean) -> Unit)? = null) =
        loadImageUrl(url, imageView, transition, caller, modification, fields)

    /**
     * These overloads pass this holder as the caller.
     */
    fun loadImageFile(file: File?, imageView: ImageView, transition: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit), fields: ((RecyclerViewHolder<T>, Boolean) -> Unit)? = null) =
        loadImageFile(file, imageView, transition, caller = this, modification = modification, fields = fields)

    fun loadImageUrl(url: String?, imageView: ImageView, transition: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit), fields: ((RecyclerViewHolder<T>, Boolean) -> Unit)? = null) =
        loadImageUrl(url, imageView, transition, caller = this, modification = modification, fields = fields)

    fun loadVideoFrame(path: String, imageView: ImageView, time: Long = 0L, transition: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, fields: ((RecyclerViewHolder<T>, Boolean) -> Unit)? = null) =
        loadVideoFrame(path, imageView, time, transition, caller = this, modification = modification, fields = fields)

    fun loadImage(@DrawableRes imageRes: Int, imageView: ImageView, transition: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit), fields: ((RecyclerViewHolder<T>, Boolean) -> Unit)? = null) =
        loadImage(imageRes, imageView, transition, caller = this, modification = modification, fields = fields)

    /**
     * The default position is read when whenLaidOut is called. After layout, l runs only if the
     * holder still shows that same data position, so a holder rebound in the meantime skips it. If
     * the fragment is not ready, nothing is queued.
     */
    fun whenLaidOut(position: Int = getDataPosition(), l: () -> Unit) {
        val recycler = getRecycler() ?: return
        val f = recycler.fragment

        if (f == null || f.isReady)
            recycler.recyclerView.onLaidOut(recycler.fragment) {
                if (position == getDataPosition()) l()
            }
    }

    override fun onClick(v: View) {
        onItemClick(v, false)
    }

    /**
     * Returns true so the long click is consumed and no plain click follows.
     */
    override fun onLongClick(v: View): Boolean {
        onItemClick(v, true)
        return true
    }
}
