/*
 * Shows the format sections as a reorderable list where each root section can expand to show its
 * child formats inline, and persists the enabled flags, the ordering and the custom formats.
 * Expanded children are spliced into the same `items` list directly after their section, and
 * `expandedPosition` records which section is open. View types, click handling, drag limits and
 * checkbox logic all derive from that index. Drags go through `DragCallback`, which saves the
 * section order or the order within one section. Each change marks the data as changed and sets
 * `RESULT_OK` on the host activity.
 */
package com.dorderio.app.fragments.create

import app.callbacks2.Analytics
import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import app.model.FormatSection
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.fetchStandardSizesIfStale
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.getFormatOrder
import com.dorderio.app.utilities.getFormatOrderDefault
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isBrandedFlavor
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isGridsOrCustomFlavor
import com.dorderio.app.utilities.paperMeasureUnit
import com.dorderio.app.utilities.saveCustomFormats
import com.dorderio.app.utilities.saveFormatOrder
import com.dorderio.app.utilities.saveFormatOrderDefault
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.showUnitFilterSelectionList
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import app.display.dpToPx
import app.display.formatString
import app.display.string
import app.core.logException
import com.dorderio.app.utilities.markDataChanged
import com.dorderio.core.util.enlargeHitBoundsBy

/**
 * Open so subclasses can override `screen` and `createItemViewHolder`. Drag reordering and the
 * test tags assume `Screen.FORMAT_ORDER`.
 */
open class FormatOrder : RecyclerListFragment2<FormatSection>() {

    /**
     * Created in onViewCreated only for the FORMAT_ORDER screen. It stays null otherwise, so the
     * drag-handle touch listener does nothing there.
     */
    var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Index in `items` of the open section, or null. Its children occupy the next `formats.size`
     * indices, so this must be cleared whenever the list is rebuilt or the children are removed.
     */
    var expandedPosition: Int? = null
    /**
     * Action view of the options menu, assigned in onCreateOptionsMenu. It may be null before the
     * menu is created.
     */
    var selectAllCheckBox: CheckBox? = null
    override val screen = Screen.FORMAT_ORDER

    /**
     * `&&` binds tighter than `||`. The screen counts as loading when teams or workspaces are
     * missing, or when the footer is shown and user details have not been fetched yet.
     */
    override val isLoading get() = Cache.teams.isEmpty() || Cache.workspaces.isEmpty() || footerCount > 0 && Cache.userDetails == null

    /**
     * User details are only needed when a footer row exists. Without them a forced fetch runs
     * first; on failure the error is shown and loading is cleared without touching the items.
     */
    override fun refreshFromNetwork() {
        if (footerCount > 0 && Cache.userDetails == null) {
            activity?.fetchUserDetails(
                forceRefresh = true,
                onFailure = {
                    showRequestError()
                    clearLoading()
                },
                callback = { _, _ ->
                    proceedWithRefresh()
                }
            )
        } else {
            proceedWithRefresh()
        }
    }

    /**
     * When data is still missing, standard sizes are fetched if stale and the items are rebuilt
     * only on success. `clearLoading` runs on both outcomes, so the spinner never stays after a
     * failed fetch.
     */
    fun proceedWithRefresh() {
        if (isLoading) {
            fetchStandardSizesIfStale(activity) {
                if (it)
                    refreshItems()
                else
                    showRequestError()

                clearLoading()
            }
        } else {
            refreshItems()
            clearLoading()
        }
    }

    override val layoutRes: Int get() = R.layout.fragment_list

    /**
     * Type 1 is a root section and -2 is the unit filter row. Every other type, including the 2
     * that getItemViewType returns for expanded children, uses the leaf layout.
     */
    override fun getLayoutRes(viewType: Int): Int = when (viewType) {
        1 -> R.layout.item_format_order_root
        -2 -> R.layout.item_unit_filter
        else -> R.layout.item_format_order_leaf
    }

    /**
     * The `!!` turns a null from an overriding `createItemViewHolder` into an immediate exception.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<FormatSection> = createItemViewHolder(v, viewType)!!

    open fun createItemViewHolder(v: View, viewType: Int): BaseItemHolder? = when (viewType) {
        1 -> RootViewHolder(v)
        -2 -> ValueViewHolder(v)
        else -> LeafViewHolder(v)
    }

    /**
     * Has a side effect: every rebuild resets `customFormats` to a fresh mutable copy of the
     * CUSTOM_FORMATS section, or to an empty list when that section is absent.
     */
    override val itemsCopy: List<FormatSection> get() {
        val formatSections = Cache.formats

        customFormats = formatSections.find { it.key == "CUSTOM_FORMATS" }?.formats?.toMutableList() ?: mutableListOf()

        return filterByUnit(formatSections, true)
    }

    /**
     * With `clone` true, non-custom sections are copied, so the cached sections keep their full
     * format lists. With `clone` false, their `formats` are overwritten in place.
     */
    fun filterByUnit(items: List<FormatSection>, clone: Boolean): List<FormatSection> = if (paperMeasureUnit == UnitFilter.ALL_SIZES) {
        items
    } else {
        // Per item: the custom section is passed through as the same object, non-layout sections
        // get a filtered format list, and a top-level LayoutFormat is kept only if it is
        // unfiltered, else dropped by mapNotNull.
        items.asSequence().mapNotNull { item ->
            val section = if (item.key == "CUSTOM_FORMATS")
                item
            else if (clone && item !is LayoutFormat) {
                FormatSection().apply {
                    id = item.id
                    key = item.key
                    label = item.label
                    hidden = item.hidden
                    showOnMenu = item.showOnMenu

                    formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()
                }
            } else if (item !is LayoutFormat) {
                item.formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()
                item
            } else {
                if (item.isUnfiltered)
                    item
                else null
            }

            // Sections whose key is in the CERT micro app's keys get the item's whole list.
            // Because `section` is the same object as `item` for CUSTOM_FORMATS, its cached
            // formats are filtered here too.
            if (item.key in MicroApp.CERT.formatKeys) {
                section?.formats = item.formats
            } else {
                section?.formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()

                // Outside company flow, fall back to all formats when filtering left none or only px formats
                if (!isCompanyFlow && (section?.formats?.isEmpty() == true || section?.formats?.all { it.unit == "px" } == true)) {
                    // Example with clone true: a section with three formats, none unfiltered,
                    // filters to an empty list, so outside company flow it gets all three back.
                    // With clone false, `item.formats` was already replaced above, so it gets the
                    // filtered list.
                    section?.formats = item.formats
                }
            }

            section
        }.toList()
    }

    /**
     * A non-null list holds no spliced children, so the expansion index is dropped before the
     * items are set, and the select-all box is then resynced from the new data.
     */
    override fun setCachedItems(items: Collection<FormatSection>?) {
        if (items != null)
            expandedPosition = null

        setItems(items)
        if (items != null)
            initCheckBox()
    }

    /**
     * The listener is detached while `isChecked` is assigned, so syncing the box does not run
     * onSelectAllChecked and flip every format. The box reads checked when any row or child is
     * enabled.
     */
    fun initCheckBox() {
        selectAllCheckBox?.setOnCheckedChangeListener(null)
        selectAllCheckBox?.isChecked = items.any { section -> section.isSectionEnabled || section.formats.any { it.isSectionEnabled } }
        selectAllCheckBox?.setOnCheckedChangeListener { button, isChecked -> onSelectAllChecked(button, isChecked) }
    }

    /**
     * Runs only for a visible box, so programmatic changes to a hidden view are ignored. `items`
     * includes any spliced children, so the loop updates them as well as the sections' own format
     * lists.
     */
    fun onSelectAllChecked(button: CompoundButton, isChecked: Boolean) {
            if (button != null && button.isShown) {
                // An uncheck still enables everything while any section or format is off. For
                // example, with one section disabled, tapping a checked box sets `enabled` true,
                // re-checks the box and turns all formats on. Only when all are on does it disable
                // everything.
                val enabled = isChecked || items.any { !it.isSectionEnabled || hasUnchecked(it.formats?.toMutableList()) }

                if (!isChecked && enabled)
                    button.isChecked = true

                items.forEach { s ->
                    if (s.isSectionEnabled != enabled)
                        s.isSectionEnabled = enabled

                    s.formats.asSequence().filter { format -> format.isSectionEnabled != enabled }.forEach { it.isSectionEnabled = enabled }
                }

                Analytics.logEventWithDefaults(
                    if (enabled) "Enabled format" else "Disabled format",
                    "id" to "ALL"
                )

                notifyDataChanged()

                activity?.setResult(Activity.RESULT_OK)
            }
    }

    /**
     * A null list counts as having nothing unchecked.
     */
    fun hasUnchecked(children: List<LayoutFormat>?) = children?.any { !it.isSectionEnabled } ?: false

    /**
     * One footer row appears only for the Dorderio flavor that is not branded, and only when there
     * is no micro app or the flavor is grids or custom.
     */
    override val footerCount get() = if (isDorderioFlavor && (!hasMicroApp || isGridsOrCustomFlavor) && !isBrandedFlavor) 1 else 0

    /**
     * Reading `expandedChildRange` can clear an empty expansion as a side effect, so an expanded
     * section without formats falls back to type 1 here.
     */
    override fun getItemViewType(position: Int): Int = if (expandedPosition != null && position in expandedChildRange) 2 else 1

    /**
     * The expanded section's own row is outside the child range, so tapping it also collapses.
     */
    override fun onItemClick(v: View, position: Int) {
        // Tapping outside the expanded children collapses them
        if (expandedPosition != null && position !in expandedChildRange)
            collapseItem(expandedPosition!!)
    }

    /**
     * `adapterSection` is an index in `items`. Collapsing an open section above the target shifts
     * the target up by that section's child count.
     */
    fun expandItem(adapterSection: Int) {
        var sPos = adapterSection

        // Collapse the current one if one is expanded
        expandedPosition?.let { pos ->
            val expandedItems = items[pos].formats

            // Example: section 2 is expanded with 3 children at rows 3–5, and row 7 is tapped;
            // after the collapse the target is at 7 - 3 = 4.
            if (expandedItems.isNotEmpty() && sPos > pos)
                sPos -= expandedItems.size

            collapseItem(pos)
        }

        // Don't expand footers
        if (sPos < items.size) {
            val section = items[sPos]
            val sectionFormats = section.formats.toMutableList()

            if (sectionFormats.isNotEmpty()) {
                // Children follow the saved per-section key order. Keys missing from it get index
                // -1 and sort first, and the stable sort keeps their original relative order.
                val formatOrder = getFormatOrder(section.key)
                if (sectionFormats.size > 1)
                    sectionFormats.sortWith(compareBy { formatOrder.indexOf(it.key) })

                // Set only when there are children to insert, so a section with no formats never
                // becomes expanded.
                expandedPosition = sPos
                items.addAll(sPos + 1, sectionFormats)

                scrollTo(sPos)

                notifyItemRangeAdded(sPos + 1, sectionFormats.size)
            }
        }
    }

    /**
     * Children are removed from `items` by equality using the section's current `formats` list.
     * That list must still match what expandItem inserted.
     */
    fun collapseItem(adapterSection: Int) {
        val sPos = adapterSection
        val children = items[sPos].formats

        if (children.isNotEmpty())
            items.removeAll(children)

        expandedPosition = null
        // Rebinds the section row so the expand icon switches back to the collapsed one.
        refreshItem(sPos)
        if (children.isNotEmpty()) {
            val firstChild = sPos + 1
            val count = children.size
            // RecyclerView rejects change notifications while it is computing a layout, so the
            // removal notice is skipped then. Any exception it throws is logged instead of
            // propagated. The data position is converted with toAdapterPosition before notifying.
            if (!isLayoutBusy) {
                try {
                    adapter3?.notifyItemRangeRemoved(toAdapterPosition(firstChild), count)
                } catch (e: Throwable) {
                    logException(6, e)
                }
            }
        }
    }

    /**
     * Callers must check `expandedPosition` first, because the getter dereferences it with `!!`.
     */
    val expandedChildRange: IntRange
        get() {
            val formats = items[expandedPosition!!].formats
            if (formats.isEmpty()) {
                expandedPosition = null
                notifyDataChanged()

                // Placeholder range that contains no valid position
                return -10..-10
            }

            // Example: a section expanded at index 2 with 3 formats yields 3..5.
            return expandedPosition!! + 1..expandedPosition!! + formats.size
        }

    /**
     * Working list of custom formats. The remove button edits and saves it, and both itemsCopy and
     * the add-format event reset it from the cache.
     */
    var customFormats: MutableList<LayoutFormat> = ArrayList()

    /**
     * Vertical drags only; a swipe direction of 0 disables swiping. The three fields track one
     * drag gesture and are reset in clearView.
     */
    inner class DragCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        var isRoot = false
        var dragFrom = -1
        var dragTo = -1

        // Rows whose holder is not clickable, or is not a RecyclerViewHolder, cannot be dragged.
        override fun getDragDirs(recyclerView: androidx.recyclerview.widget.RecyclerView, viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder): Int {
            return if (viewHolder is RecyclerViewHolder<*>) {
                if (viewHolder.clickable)
                    super.getDragDirs(recyclerView, viewHolder)
                else
                    0
            } else {
                0
            }
        }

        // onMove fires once per step over a neighbour. The first call fixes the start position and
        // whether a section or a child is being dragged, and each accepted call overwrites
        // `dragTo`.
        override fun onMove(recyclerView: androidx.recyclerview.widget.RecyclerView, viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, target: androidx.recyclerview.widget.RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition

            // A negative `dragFrom` means no drag is in progress, so only the first step records
            // the origin.
            if (dragFrom < 0) {
                dragFrom = from
                isRoot = viewHolder.itemViewType == 1
            }

            // Children can only be moved within their own expanded section
            if (!isRoot && (expandedPosition == null || getSpanIndexOf(to) !in expandedChildRange))
                return false

            // Each step also moves the row on screen; persisting happens once, in clearView.
            dragTo = to
            moveItem(from, to)
            return true
        }

        // Drag feedback: the lifted row is scaled to 110% over 100 ms. clearView restores it.
        override fun onSelectedChanged(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                viewHolder.itemView.animate().setDuration(100).scaleX(1.1f).scaleY(1.1f)
        }

        override fun onSwiped(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, direction: Int) = Unit

        // Runs when the gesture ends. It converts the recorded positions with getSpanIndexOf and
        // saves the change only when the row actually moved and both indices are valid.
        override fun clearView(recyclerView: androidx.recyclerview.widget.RecyclerView, viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
            var error: Throwable? = null
            try {
                super.clearView(recyclerView, viewHolder)
                val from = getSpanIndexOf(dragFrom)
                val to = getSpanIndexOf(dragTo)

                if (from != to && from > -1 && to > -1) {
                    // A child drag with no expanded section returns here and skips the reset of
                    // the drag fields and the scale below.
                    val sPos: Int = if (isRoot)
                        from
                    else
                        expandedPosition ?: return

                    val section = items[sPos]

                    Analytics.logEvent("Drag and drop formats")

                    // `section` was read before this reorder, so for a section drag it is the
                    // dragged section.
                    items.add(to, items.removeAt(from))

                    if (isRoot) {
                        // A section's index in `items` is used directly as its index in the
                        // default order list, so both lists must list sections in the same order.
                        // The cached formats are reset afterwards so they are rebuilt in the new
                        // order.
                        val formatOrder = getFormatOrderDefault()
                        val newOrder = formatOrder.apply {
                            add(to, removeAt(from))
                        }

                        saveFormatOrderDefault(newOrder)
                        Cache.resetFormats()
                    } else {
                        // Indices are made relative to the section's first child. Example: a
                        // section at 2 with a drag from 4 to 3 gives a move from 1 to 0.
                        val positionInCategory = to - (sPos + 1)
                        val position = from - (sPos + 1)
                        val copy = section.formats.toMutableList()
                        val formatOrder = getFormatOrder(section.key)

                        // With no saved order yet, the current keys are used as the starting order
                        // so that the move indices line up with it.
                        if (formatOrder.isEmpty())
                            copy.forEach { formatOrder.add(it.key) }

                        copy.add(positionInCategory, copy.removeAt(position))
                        formatOrder.add(positionInCategory, formatOrder.removeAt(position))

                        saveFormatOrder(formatOrder, section.key)
                    }

                    activity?.run {
                        markDataChanged(this@FormatOrder)
                        setResult(Activity.RESULT_OK)
                    }
                }
            } catch (e: Throwable) {
                error = e
                logException(6, e)
            }

            if (error != null)
                showFragmentToast(R.string.error)

            // Resetting to -1 lets the next drag record a new origin in onMove.
            dragFrom = -1
            dragTo = -1

            viewHolder.itemView.animate().setDuration(100).scaleX(1f).scaleY(1f)
        }
    }

    /**
     * Row for the paper-size unit filter; tapping anywhere on it opens the unit selection list.
     */
    inner class ValueViewHolder(view: View) : AbstractItemHolder(view) {

        val valueText: TextView = view.findViewById(R.id.tvValue)

        init {
            val valueLabel: TextView = view.findViewById(R.id.tvLabel)
            valueLabel.text = formatString(
                R.string.s1_s2_in_brackets,
                string(R.string.paper_size),
                string(R.string.measurement_unit)
            )

            view.setOnClickListener { showUnitFilterSelectionList() }
        }

        /**
         * Rebinding shows the title of the current `paperMeasureUnit`.
         */
        override fun onItemSelected(i: Int) {
            valueText.text = paperMeasureUnit.title
        }
    }

    /**
     * Shared base for section and format rows: label, enable checkbox, drag handle and test tags.
     * Subclasses decide in onCheckedChange what a check means.
     */
    abstract inner class FormatItemViewHolder(view: View) : BaseItemHolder(view, true) {
        val label: TextView = view.findViewById(R.id.tvName)
        val checkBox = (view.findViewById<View>(R.id.cbActive) as? CompoundButton)?.also { button ->
            button.setToastOnLongClick(R.string.select)
            // The item is looked up by the holder's current data position and bounds-checked,
            // because the row may be recycled or gone. The returned value, not the raw check
            // state, becomes the item's flag.
            button.setOnCheckedChangeListener { compoundButton, isChecked ->
                if (compoundButton.isShown) {
                    val position = dataPosition
                    if (position in items.indices) {
                        val section = items[position]
                        section.isSectionEnabled = onCheckedChange(isChecked, section)
                    }
                }
            }
        }

        init {
            // The drag starts on finger-down on the handle. Returning false lets the touch
            // continue to the other handlers.
            view.findViewById<View>(R.id.ivDragHandle)?.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN)
                    itemTouchHelper?.startDrag(this)
                false
            }
        }

        abstract fun onCheckedChange(isChecked: Boolean, section: FormatSection): Boolean

        /**
         * Custom formats are tagged by size instead of key. For example width 100, height 150 and
         * unit "mm" give "100x150mm".
         */
        open fun bindFormat(i: Int, section: FormatSection) {
            val format = section as? LayoutFormat
            val formatKey = format?.run {
                var formatKey = format.key
                if (isCustom)
                    formatKey = "${width}x${height}$unit"

                formatKey
            } ?: section.key

            if (screen == Screen.FORMAT_ORDER) {
                if (section.key == "CUSTOM_FORMATS") {
                    myFormats.cell.custom.set(itemView)
                    myFormats.cell.checkBox.custom.set(checkBox)
                } else {
                    myFormats.cell.set(itemView, formatKey)
                    myFormats.cell.checkBox.set(checkBox, formatKey)
                }
            } else {
                resize.button.set(itemView, formatKey)
            }

            // Sections show their label. Formats show their size text alone when unlabeled, and
            // otherwise the label combined with the size.
            label.text = if (format == null)
                section.label
            else if (section.label.isEmpty())
                format.sizeText
            else
                formatString(R.string.s1_s2_in_brackets, section.label, format.sizeText)

            checkBox?.isChecked = section.isSectionEnabled
        }
    }

    /**
     * Row for a top-level section, with a button that toggles its inline children.
     */
    inner class RootViewHolder(view: View) : FormatItemViewHolder(view) {
        /**
         * The position comes from the click listener, so the toggle acts on the row's current
         * index.
         */
        val expandButton: ImageView = view.findViewById<ImageView>(R.id.bExpand).apply {
            setOnPositionClickListener(itemView) { position ->
                if (expandedPosition == position)
                    collapseItem(position)
                else
                    expandItem(position)
            }
        }

        /**
         * Calls bindFormat first, then sets the expand button's test tag using the same key rule.
         */
        override fun bindItem(i: Int, item: FormatSection) {
            super.bindFormat(i, item)
            val format = item as? LayoutFormat
            val formatKey = format?.run {
                var formatKey = format.key
                if (isCustom)
                    formatKey = "${width}x${height}$unit"

                formatKey
            } ?: item.key

            if (screen == Screen.FORMAT_ORDER) {
                if (item.key == "CUSTOM_FORMATS")
                    myFormats.cell.button.expandCollapse.custom.set(expandButton)
                else
                    myFormats.cell.button.expandCollapse.set(expandButton, formatKey)
            }

            // Sections without formats get neither an expand button nor a checkbox, since the
            // checkbox copies the button's visibility.
            expandButton.isVisible = item.formats.isNotEmpty()
            expandButton.setImageResource(
                if (expandedPosition == i)
                    R.drawable.ic_expand_less_24dp
                else
                    R.drawable.ic_expand_more_24dp
            )
            checkBox?.visibility = expandButton.visibility
        }

        /**
         * Mirrors select-all at section scope: unchecking with any child still off turns every
         * child on. Only when all children are on does unchecking turn them all off.
         */
        override fun onCheckedChange(isChecked: Boolean, section: FormatSection): Boolean {
            val checkFormats = section.formats.toMutableList()
            val enabled = isChecked || hasUnchecked(checkFormats)

            checkFormats.asSequence().filter { it.isSectionEnabled != enabled }.forEach { s -> s.isSectionEnabled = enabled }
            val pos = dataPosition
            // When this section is expanded, its visible child rows are refreshed so their
            // checkboxes show the new state.
            if (pos == expandedPosition) {
                notifyRangeChanged(pos + 1, checkFormats.size)
            }

            return enabled
        }
    }

    /**
     * Row for one format inside an expanded section; only custom formats show the remove button.
     */
    inner class LeafViewHolder(view: View) : FormatItemViewHolder(view) {
        /**
         * Removing a format drops it from the custom list and from the CUSTOM_FORMATS key order,
         * saves both, then updates the section or removes it.
         */
        var removeButton: View? = view.findViewById<View>(R.id.bRemove)?.apply {
            setToastOnLongClick(R.string.remove)
            setOnPositionClickListener(itemView) { position ->
                remove(position)?.run {
                    customFormats.remove(this)
                    saveCustomFormats(customFormats)
                    val formatOrder = getFormatOrder("CUSTOM_FORMATS")
                    formatOrder.remove(this.key)
                    saveFormatOrder(formatOrder, "CUSTOM_FORMATS")

                    // When other custom formats remain, the section in `items` gets the updated
                    // list.
                    if (customFormats.isNotEmpty()) {
                        val item = items.find { it.key == "CUSTOM_FORMATS" }
                        item?.formats = customFormats
                    } else {
                        // With the last custom format gone, the section row itself is removed and
                        // its key is dropped from the default order. The cache is then reset, so
                        // the section no longer appears.
                        remove(expandedPosition!!)?.isSectionEnabled = true

                        expandedPosition = null
                        val defaultOrder = getFormatOrderDefault()
                        defaultOrder.remove("CUSTOM_FORMATS")
                        saveFormatOrderDefault(defaultOrder)
                        Cache.resetFormats()
                    }

                    activity?.run {
                        markDataChanged(this@FormatOrder)
                        setResult(Activity.RESULT_OK)
                    }
                }
            }
        }

        /**
         * With nothing expanded the check passes through unchanged. Otherwise the parent section's
         * flag is kept in step with its formats.
         */
        override fun onCheckedChange(isChecked: Boolean, section: FormatSection): Boolean {
            // Keep the section's state in line with its leaves
            val pos = expandedPosition ?: return isChecked

            // The sibling check uses identity, so the format being unchecked is excluded even if
            // another format equals it.
            val currentSection = items[pos]

            // Example: with two enabled formats, unchecking one leaves the parent on; unchecking
            // the second as well turns the parent off and scrolls to it.
            if (!isChecked) {
                val containsChecked = currentSection.formats.any { it !== section && it.isSectionEnabled }

                if (currentSection.formats.isNotEmpty() && !containsChecked) {
                    currentSection.isSectionEnabled = false
                    scrollTo(pos)
                }
            } else if (!currentSection.isSectionEnabled) {
                // Checking any format in a disabled section turns the section back on.
                currentSection.isSectionEnabled = true
                scrollTo(pos)
            }

            return isChecked
        }

        override fun bindItem(i: Int, item: FormatSection) {
            super.bindFormat(i, item)
            val format = item as? LayoutFormat
            val formatKey = format?.run {
                var formatKey = format.key
                if (isCustom)
                    formatKey = "${width}x${height}$unit"

                formatKey
            } ?: item.key

            if (screen == Screen.FORMAT_ORDER) {
                if (item.key == "CUSTOM_FORMATS")
                    myFormats.cell.button.remove.custom.set(removeButton)
                else
                    myFormats.cell.button.remove.set(removeButton, formatKey)
            }

            // Only custom formats can be removed here; the button is hidden for every other row.
            removeButton?.isVisible = format?.isCustom == true
        }
    }

    /**
     * The select-all box is found by the item id `com.facebook.R.id.checkbox` and synced once the
     * menu exists.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val menuItem = menu.findItem(com.facebook.R.id.checkbox)

        (menuItem?.actionView as? CheckBox)?.let { cb ->
            selectAllCheckBox = cb
            // A larger touch area for the small action-bar checkbox; the long press shows the
            // system "select all" label.
            cb.enlargeHitBoundsBy(8f.dpToPx)
            cb.setToastOnLongClick(android.R.string.selectAll)
            initCheckBox()
        }
    }

    override fun getMenuResId(): Int = R.menu.checkbox

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        // Drag reordering is only wired up on the FORMAT_ORDER screen.
        if (screen == Screen.FORMAT_ORDER) {
            itemTouchHelper = ItemTouchHelper(DragCallback()).apply { attachToRecyclerView(recyclerView) }
        }

        configureViewType(1)
        configureViewType(2)
    }

    /**
     * Handles commands posted on the main thread: adding a custom format and selecting a unit
     * filter.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddCustomFormat" -> {
                // Acts only when the event carries this activity's hash code, so other activity
                // instances ignore it.
                if (activity?.hashCode() == event.number) {
                    val r = Cache.formats.find { it.key == "CUSTOM_FORMATS" }
                    if (r != null) {
                        customFormats = r.formats.toMutableList()
                    }

                    // With no custom section in the cache the whole list is rebuilt. A true `flag`
                    // inserts the section at the top and expands it.
                    if (r == null) {
                        refreshItems()
                    } else if (event.flag == true) {
                        // Collapses first so that index 0 and the children inserted by expandItem
                        // stay consistent.
                        expandedPosition?.let(::collapseItem)
                        addOrRemoveItem(0, r)
                        scrollTo(0)
                        expandItem(0)
                    } else {
                        // Without the flag, the new format is inserted as the first child row, but
                        // only while the custom section is the one expanded.
                        if (expandedPosition != null && items[expandedPosition!!].key == "CUSTOM_FORMATS")
                            addOrRemoveItem(expandedPosition!! + 1, event.data as LayoutFormat)
                    }

                    activity?.run {
                        markDataChanged(this@FormatOrder)
                        setResult(Activity.RESULT_OK)
                    }
                }
            }
            "cmdUnitFilterSelected" -> {
                // Stores the chosen filter, then rebuilds the items so filterByUnit runs again.
                Cache.unitFilter = event.data as UnitFilter

                refreshItems()

                activity?.run {
                    markDataChanged(this@FormatOrder)
                    setResult(Activity.RESULT_OK)
                }
            }
        }
    }
}
