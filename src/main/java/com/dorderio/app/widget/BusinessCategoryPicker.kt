/*
 * Shows a bottom-sheet list of business categories that the user can search or drill into, and
 * posts the chosen one as a "cmdCategorySelected" event before closing. expandedCategories is the
 * shared state. While it is empty, the list comes from the search text (titles matched in
 * Cache.allFilters) or from Cache.sizeFilters. When it is not empty, the list shows the
 * subcategories of its last entry. Typing, the expand button and the back button all change that
 * stack and then go through markLoaded, which picks the source, while setCachedItems swaps the
 * search row for the expanded-category header and sorts the list.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.loadBusinessCategories
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerListFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.getTrimmedText
import com.dorderio.invitations.R
import kotlinx.android.synthetic.main.dialog_business_category_picker.*
import app.model.Category

class BusinessCategoryPicker : RecyclerListFragment<Category>() {

    override val screenTitle = "Business Category Picker"
    override val screenType = DialogScreenFragment.Type.SHEET

    // Categories the user has drilled into, innermost last
    val expandedCategories = arrayListOf<Category>()

    /**
     * An empty query restores whatever markLoaded chooses. A non-empty one drops any drill-down
     * and matches titles case-insensitively, so "bak" matches "Bakery". The raw text is used here
     * untrimmed, unlike in itemsCopy.
     */
    fun search(etSearch: String) {
        if (etSearch.isEmpty()) {
            markLoaded()
        } else {
            expandedCategories.clear()

            setCachedItems(Cache.allFilters.filter { it.title?.contains(etSearch, true) == true })
        }
    }

    override fun setCachedItems(collection: Collection<Category>?) {
        // The header choice is read from expandedCategories, so callers must change the stack
        // before calling this.
        if (expandedCategories.isEmpty()) {
            rlSearch.visibility = View.VISIBLE
            rlExpandedCategory.visibility = View.GONE
        } else {
            rlSearch.visibility = View.GONE
            rlExpandedCategory.visibility = View.VISIBLE
        }

        // A null collection stays null, and anything else is re-sorted with Category.comparator
        // whatever order it arrived in.
        super.setCachedItems(collection?.sortedWith(Category.comparator))
    }

    override val itemsCopy: List<Category> get() {
        // Starts loading the categories through the host activity before the Cache lists are read,
        // and is skipped when no activity is attached.
        activity?.loadBusinessCategories()

        // A non-empty trimmed query filters Cache.allFilters by title; otherwise Cache.sizeFilters
        // is returned as is.
        return etSearch.getTrimmedText().let { query ->
            if (query.isNotEmpty()) Cache.allFilters.filter { it.title?.contains(query, true) == true } else
                Cache.sizeFilters
        }
    }

    override fun getLayoutRes(viewType: Int) = R.layout.item_business_category

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<Category> = ViewHolder(v)

    /**
     * A row tap posts the tapped category and closes the sheet, whether or not it has
     * subcategories.
     */
    override fun setViewMargin(v: View, i: Int) {
        Event("cmdCategorySelected", items[i]).post(0)
        dismiss()
    }

    inner class ViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        val nameView = itemView.findViewById<TextView>(R.id.tvName)
        val breadcrumbsView = itemView.findViewById<TextView>(R.id.tvBreadcrumbs)
        val expandButton = itemView.findViewById<View>(R.id.bExpand)

        init {
            // Pushes the tapped category and reloads, so the list becomes its subcategories and
            // the header shows its title.
            setOnPositionClickListener(expandButton) {
                expandedCategories += items[it]
                markLoaded()
            }
        }

        override fun bindItem(position: Int, item: Category) {
            nameView.text = item.title

            // Breadcrumbs appear only for search results at the top level. The path is built
            // against Cache.sizeFilters and hidden again if it comes out blank.
            if (expandedCategories.isEmpty()) {
                if (etSearch?.getTrimmedText()?.isNotEmpty() != true) {
                    breadcrumbsView.visibility = View.GONE
                } else {
                    breadcrumbsView.text = item.buildPath(Cache.sizeFilters)
                    breadcrumbsView.visibility =
                        if (breadcrumbsView.getTrimmedText().isEmpty()) View.GONE else View.VISIBLE
                }
            } else {
                breadcrumbsView.visibility = View.GONE
            }

            // Categories without subcategories get no expand button, so the button never pushes a
            // leaf onto the stack.
            expandButton.visibility = if (item.subcategories.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override val layoutRes = R.layout.dialog_business_category_picker

    override val isLoading = false

    override val isCacheDisabled = true

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // Keeps the keyboard closed when the sheet opens.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        etSearch.addOnTextChangedListener { s, _, _, _ -> search(s.toString()) }

        etSearch.addTextReplacer()

        bClose.setOnClickListener { dismiss() }

        bBack.setOnClickListener {
            expandedCategories.clear()
            markLoaded()
        }
    }

    override fun markLoaded() {
        if (expandedCategories.isEmpty()) {
            setItems()
        } else {
            // With a non-empty stack, this shows the innermost category's title and its
            // subcategories and ignores the search text.
            expandedCategories.last().let {
                tvExpandedCategoryName.text = it.title
                setCachedItems(it.subcategories)
            }
        }
    }

    companion object {
        const val INITIAL_POSITION = 0
    }
}
