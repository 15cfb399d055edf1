/*
 * Adapter that hands view holder creation and binding to the recycler, mapping each adapter
 * position through getSpanIndexOf before reading items. Negative view types pick placeholder,
 * load-more, footer and header holders, and anything the recycler cannot supply falls back to a
 * blank holder sized by orientation. Attach and detach events are passed straight to the holder.
 */
package app.recycler.decor

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.invitations.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder

class RecyclerAdapter<T>(recycler: Recycler<T>) : RecyclerAdapterBase<T>(recycler) {

    override fun onBindViewHolder(holder: RecyclerViewHolder<T>, pos: Int) {

        recycler?.let { recycler ->
            val position = recycler.getSpanIndexOf(pos)

            // Holders that are not clickable, or whose mapped position is outside the items, get
            // onItemSelected with the raw adapter position instead of being bound.
            if (holder.clickable && position in recycler.items.indices) {
                val item = recycler.items[position]

                // A null item while the recycler is loading is not bound.
                if (item == null && recycler.isLoading)
                    holder.onItemSelected(pos)
                else
                    holder.bindItem(position, item)
            } else
                holder.onItemSelected(pos)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder<T> {
        val recycler = recycler
        // Falls back to the system inflater when there is no recycler or it has no
        // layoutInflater2.
        val inflater = recycler?.layoutInflater2 ?: parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // -4 and below: placeholders, -3: load more, -2: footer, -1: header
        return if (recycler != null && viewType <= -4)
            recycler.createViewHolder(inflater.inflate(recycler.placeholderCount, parent, false), viewType)
        else if (recycler != null && viewType != -3 && (viewType != -2 || recycler.footerCount != 0) && (viewType != -1 || recycler.headerCount != 0))
            recycler.createDefaultViewHolder(inflater.inflate(recycler.getLayoutRes(viewType), parent, false), viewType)
        else {
            val isHorizontal = (recycler?.layoutManager as? LinearLayoutManager)?.orientation == LinearLayoutManager.HORIZONTAL

            BlankViewHolder(
                recycler,
                inflater.inflate(
                    if (isHorizontal) R.layout.item_blank_horizontal else R.layout.item_blank_vertical,
                    parent,
                    false
                )
            )
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerViewHolder<T>) {
        holder.onViewAttached()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerViewHolder<T>) {
        // Detaching closes the holder.
        holder.close()
    }

}
