package app.recycler.decor

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import java.lang.ref.WeakReference

/**
 * The adapter side of a [Recycler]: the rows are the header rows (view type -1), the items (their
 * own view types, 0 and up), one empty-state row (-4) while the list is empty and shows its empty
 * state, and the footer rows (-2). The recycler is held weakly; without it the list is empty.
 */
abstract class RecyclerAdapterBase<T>(recycler: Recycler<T>) : RecyclerView.Adapter<RecyclerViewHolder<T>>() {
    private val recyclerRef = WeakReference(recycler)

    val recycler: Recycler<T>?
        get() = recyclerRef.get()

    private fun leading(r: Recycler<T>) = r.headerCount + if (r.hasHeader) 1 else 0

    private fun emptyRows(r: Recycler<T>) = if (r.items.isEmpty() && r.isEmptyStateEnabled && !r.isLoading) 1 else 0

    override fun getItemCount(): Int {
        val r = recycler ?: return 0
        return leading(r) + r.items.size + emptyRows(r) + r.footerCount
    }

    override fun getItemViewType(position: Int): Int {
        val r = recycler ?: return -3
        val data = position - leading(r)
        return when {
            data < 0 -> -1
            data < r.items.size -> r.getItemViewType(data)
            data < r.items.size + emptyRows(r) -> r.emptyViewType
            else -> -2
        }
    }
}

/** An empty row (view type -3, or any row the recycler no longer exists for); it shows nothing. */
class BlankViewHolder<T>(recycler: Recycler<T>?, itemView: View) : RecyclerViewHolder<T>(recycler, itemView, false) {
    override fun bindItem(position: Int, item: T) {}
}
