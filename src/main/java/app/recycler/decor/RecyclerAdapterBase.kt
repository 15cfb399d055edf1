package app.recycler.decor

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import java.lang.ref.WeakReference

/**
 * The adapter side of a [Recycler]: the rows are the header rows (each of the type that
 * [Recycler.getHeaderViewType] gives, -1 by default), the footer rows (each of the type that
 * [Recycler.getFooterViewType] gives, -2 by default), which lead the items
 * as the recycler's positions count them, the items (their own view types, 0 and up), and one
 * empty-state row (-4) while the list is empty and shows its empty state. The recycler is held
 * weakly; without it the list is empty.
 */
abstract class RecyclerAdapterBase<T>(recycler: Recycler<T>) : RecyclerView.Adapter<RecyclerViewHolder<T>>() {
    private val recyclerRef = WeakReference(recycler)

    val recycler: Recycler<T>?
        get() = recyclerRef.get()

    private fun leading(r: Recycler<T>) = r.headerCount + if (r.hasHeader) 1 else 0

    private fun firstItem(r: Recycler<T>) = leading(r) + r.footerCount

    // A custom empty row (below -4) shows while the list counts as empty: a brand kit list holding only its add button
    private fun emptyRows(r: Recycler<T>) = if ((if (r.emptyViewType < -4) r.isEmpty else r.items.isEmpty()) && r.isEmptyStateEnabled && !r.isLoading) 1 else 0

    override fun getItemCount(): Int {
        val r = recycler ?: return 0
        return firstItem(r) + r.items.size + emptyRows(r)
    }

    override fun getItemViewType(position: Int): Int {
        val r = recycler ?: return -3
        val data = position - firstItem(r)
        return when {
            position < leading(r) -> r.getHeaderViewType(position)
            data < 0 -> r.getFooterViewType(position - leading(r))
            data < r.items.size -> r.getItemViewType(data)
            else -> r.emptyViewType
        }
    }
}

/** An empty row (view type -3, or any row the recycler no longer exists for); it shows nothing. */
class BlankViewHolder<T>(recycler: Recycler<T>?, itemView: View) : RecyclerViewHolder<T>(recycler, itemView, false) {
    override fun bindItem(position: Int, item: T) {}
}
