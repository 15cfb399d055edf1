/*
 * Shows cached format sections and their formats as one flat list, each section row followed by
 * its formats. The list can be narrowed by the configured creation keys. Rows with no formats of
 * their own use the leaf layout, and tapping a Format row opens the generated-templates screen
 * with that format. Restoring state sizes the header area, wires the settings button and prepares
 * both row types.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.core.addArguments
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.isGridsOrCustomFlavor
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import app.display.ResourceHelper
import kotlinx.android.synthetic.main.fragment_placeholders.*
import app.model.Format
import app.model.FormatSection
import app.core.toolbarActivity

class Placeholders : RecyclerListFragment2<FormatSection>() {
    companion object {
        const val ZERO_VALUE = 0
    }


    override val screen = Screen.PLACEHOLDERS

    override val layoutRes: Int
        get() = R.layout.fragment_placeholders

    override fun createDefaultViewHolder(v: View, viewType: Int) = NameHolder(v)

    override val itemsCopy: List<FormatSection> get() = mutableListOf<FormatSection>().apply {
        // Filtering applies only when keys are configured and the flavor is not grids or custom.
        // For keys {S, f2}: section S keeps all its formats, section T with f1 and f2 keeps only
        // f2, and a section matching neither is dropped.
        if (AppConfig.creationFormatsSectionKeys != null && !isGridsOrCustomFlavor) {
            // Keep only sections listed in the config, or sections holding formats listed there
            for (section in Cache.formats.asSequence().filter {
                AppConfig.creationFormatsSectionKeys!!.contains(it.key) ||
                        it.formats.any { AppConfig.creationFormatsSectionKeys!!.contains(it.key) }
            }) {
                add(section)
                addAll(if (AppConfig.creationFormatsSectionKeys!!.contains(section.key)) section.formats else
                    section.formats.filter { AppConfig.creationFormatsSectionKeys!!.contains(it.key) })
            }
        } else {
            for (section in Cache.formats) {
                add(section)
                addAll(section.formats)
            }
        }
    }

    /**
     * Type 2 (leaf layout) is for any row whose formats list is empty; every other row is type 1
     * (root layout).
     */
    override fun getItemViewType(position: Int) = if (items[position].formats.isEmpty()) 2 else 1

    val contentView get() = rlContent

    override fun getLayoutRes(viewType: Int) = when(viewType) {
        1 -> R.layout.item_format_root_placeholders
        else -> R.layout.item_format_leaf
    }

    override fun setViewMargin(v: View, position: Int) {
        // Section header rows are not Format, so tapping them does nothing.
        val format = items[position] as? Format ?: return // If null return from function
        // If the fragment has no toolbar activity, the tap is ignored. Otherwise the format is
        // passed as JSON under "argLayoutFormat".
        toolbarActivity?.run {
            addFragment(Screen.GENERATED_TEMPLATES.create().addArguments(
                    "argLayoutFormat" to format.toJsonString()), R.id.container, Transition.OPEN, true, true)
        }
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)

        if(shown) {
            setupScrollListener()
        }

        // Integer math multiplies before dividing, so a tab height of 47 px gives 141 / 2 = 70 px.
        rlContent.layoutParams.height = ResourceHelper.getDimenPixelSize(R.dimen.tab_layout_height) * 3/2
        bSettings.setOnClickListener(this::onClick)

        // Both row types are prepared, matching the two values getItemViewType returns.
        loadPage(1)
        loadPage(2)
    }

    /** Settings opens the first step of the brand kit setup. */
    private fun onClick(v: View) {
        // first() throws if the configured flow is empty.
        toolbarActivity?.showDialog(AppConfig.flow.first().create())
    }

    /** Readies the recycled-view pool for the rows of one view type (1 sections, 2 formats). */
    private fun loadPage(viewType: Int) = configureViewType(viewType)

    override fun markLoaded() {
        // Marking the list loaded rebuilds it from itemsCopy.
        reload()
    }

    override val isLoading get() = false

    inner class NameHolder(v: View) : BaseItemHolder(v, true) {
        val nameText: TextView = v.findViewById(R.id.tvName)

        override fun bindItem(position: Int, item: FormatSection) {
            // Section rows show their label. Format rows show only the size when the label is
            // empty, and otherwise the label with the size in brackets.
            nameText.text = if (item !is Format)
                item.label
            else if (item.label.isEmpty())
                item.sizeText
            else
                ResourceHelper.getStringWithArgs(R.string.s1_s2_in_brackets, item.label, item.sizeText)
        }
    }
}
