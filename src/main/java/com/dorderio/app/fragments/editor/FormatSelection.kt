/*
 * Shows format sections built from Cache.workspaces, each expandable into its formats, with one
 * header row for entering a custom width, height and unit. Clicking a Format posts a
 * "cmdFormatSelected" event, and clicking a section toggles whether it is expanded. The custom
 * values live in customWidth, customHeight and customUnit. They are written to the saved-state
 * bundle, and the bundle kept from onCreate restores them when CustomSizeViewHolder is built.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.FormatCreatorView
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.parseDoubleLocalized
import com.google.android.material.button.MaterialButtonToggleGroup
import com.dorderio.invitations.R
import app.display.ScreenProvider
import app.display.resourceString
import app.model.Format
import app.model.FormatSection
import app.editor.FormatCheckedListener

class FormatSelection : FormatOrder() {
    override val screen = Screen.FORMAT_SELECTION
    fun getAnalyticsScreen(): ScreenProvider = screen
    /**
     * Holds the bundle from onCreate until onSaveInstanceState clears it; a CustomSizeViewHolder
     * built after that starts with empty fields.
     */
    private var savedState: Bundle? = null
    var customWidth: Double? = null
    var customHeight: Double? = null
    var customUnit: String? = null

    /**
     * While loading no header row is shown; otherwise there is exactly one.
     */
    override val headerCount get() = if (isLoading) 0 else 1
    fun getRootId() = -2
    /**
     * View types: -1 is the custom-size row, -2 the unit filter (the value getRootId returns), 1 a
     * section root, and anything else a format leaf.
     */
    override fun getLayoutRes(viewType: Int) = when (viewType) {
        -1 -> R.layout.item_custom_resize
        -2 -> R.layout.item_unit_filter
        1 -> R.layout.item_format_root
        else -> R.layout.item_format_leaf
    }

    /**
     * Both factories send type -1 to CustomSizeViewHolder and everything else to the parent's
     * createItemViewHolder; the !! throws if the parent returns null.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int) =
        if (viewType == -1)
            CustomSizeViewHolder(v)
        else
            super.createItemViewHolder(v, viewType)!!

    override fun createItemViewHolder(v: View, viewType: Int): BaseItemHolder =
        if (viewType == -1)
            CustomSizeViewHolder(v)
        else
            super.createItemViewHolder(v, viewType)!!

    override fun bindItemView(v: View, position: Int) {
    }

    /**
     * Item clicks are handled in setViewMargin.
     */
    override fun onItemClick(v: View, position: Int) = setViewMargin(v, position)

    override fun setViewMargin(v: View, position: Int) {
        // A Format click posts an event carrying the format and the hosting activity's hashCode,
        // or 0 with no activity, with a 0L argument to post.
        if (items[position] is Format) {
            Event(
                "cmdFormatSelected",
                data = items[position],
                number = activity?.hashCode() ?: 0
            ).post(0L)
        }
        else {
            // Example: with section 3 expanded, clicking 3 collapses it and clicking 5 expands 5;
            // with nothing expanded, any section click expands it.
            val currentExpandedPos = expandedPosition

            if (currentExpandedPos == null || currentExpandedPos != position)
                expandItem(position)
            else
                collapseItem(position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedState = savedInstanceState
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Dropping the onCreate bundle here means later holders read no stale values.
        savedState = null

        // Each key is written when its value is set and removed otherwise, so a cleared value
        // leaves no old entry in the bundle.
        customWidth?.let { outState.putDouble("WIDTH", it) } ?: outState.remove("WIDTH")
        customHeight?.let { outState.putDouble("HEIGHT", it) } ?: outState.remove("HEIGHT")
        customUnit?.let { outState.putString("UNIT", it) } ?: outState.remove("UNIT")

    }

    /**
     * Builds a fresh list on each read. A section is named from a resource when w.size is
     * non-zero, else from w.name. A format's key is customId when present, else id, and custom is
     * true exactly when customId is null. The result then goes through filterByUnit(…, false).
     */
    override val itemsCopy: List<FormatSection>
        get() = Cache.workspaces.map { w ->
            FormatSection().apply {
                key = w.id
                name = if (w.size != 0) resourceString(w.size) else w.name

                formats = w.items.map { f ->
                    Format().apply {
                        key = f.customId ?: f.id
                        name = f.name
                        width = f.size.width
                        height = f.size.height
                        unit = f.unit
                        custom = (f.customId == null)
                    }
                }
            }
        }.let { filterByUnit(it, false) }

    /**
     * Exposes the header row's views to FormatCreatorView; it has no name field or paper-size
     * drop-down and reports itself as not a custom format.
     */
    inner class CustomSizeViewHolder(v: View) : AbstractItemHolder(v), FormatCreatorView {
        override fun getFragment(): Fragment = this@FormatSelection
        override fun getActivity(): Activity? = this@FormatSelection.activity
        override fun unitToggleGroup(): MaterialButtonToggleGroup? = itemView.findViewById<View?>(R.id.rgUnit) as? MaterialButtonToggleGroup
        override fun nameField(): EditText? = null
        override fun widthField(): EditText? = itemView.findViewById<View?>(R.id.etWidth) as? EditText
        override fun heightField(): EditText? = itemView.findViewById<View?>(R.id.etHeight) as? EditText
        override fun createButton(): View? = itemView.findViewById<View?>(R.id.bCreate)
        override fun paperSizeDropDown(): EditText? = null
        override fun isCustomFormat(): Boolean = false

        init {
            // The shared setup runs on the saved bundle before the same views are registered with
            // resize.
            FormatCreatorView.FormatCreatorImpl.setup(this, savedState)

            resize.textField.width.set(widthField())
            resize.textField.height.set(heightField())
            resize.dropDown.unit.set(unitToggleGroup())
            resize.button.resize.set(createButton())

            // A bundle without WIDTH or HEIGHT leaves that field empty. A null bundle leaves
            // both fields empty.
            val savedWidth = savedState?.takeIf { it.containsKey("WIDTH") }?.getDouble("WIDTH")
            val savedHeight = savedState?.takeIf { it.containsKey("HEIGHT") }?.getDouble("HEIGHT")
            // Text is set before the change listeners are added, so restoring values fires none of
            // them; a missing value sets null text and leaves the field empty.
            widthField()?.setText(savedWidth?.toString())
            heightField()?.setText(savedHeight?.toString())
            // The properties are overwritten only when the bundle holds a value, so values that
            // are already set survive a bundle without them.
            savedWidth?.let { customWidth = it }
            savedHeight?.let { customHeight = it }

            // Every text change re-parses the whole field with parseDoubleLocalized and stores the
            // result.
            widthField()?.addOnTextChangedListener { text, start, count, after ->
                customWidth = text.toString().parseDoubleLocalized()
            }
            heightField()?.addOnTextChangedListener { text, start, count, after ->
                customHeight = text.toString().parseDoubleLocalized()
            }
            // Unit button checks go to a FormatCheckedListener built on this fragment.
            unitToggleGroup()?.addOnButtonCheckedListener(FormatCheckedListener(this@FormatSelection))
        }
    }
}
