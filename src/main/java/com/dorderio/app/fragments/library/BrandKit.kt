/*
 * Shows the fonts of a brand kit context as a staggered grid of font families, each row loading
 * its typeface asynchronously through Fonts and able to expand into one row per ttf style variant.
 * Items come from the context's font cache, with embedded and system fonts and search misses
 * filtered out, and the expanded state lives in expandedFonts so it can be reapplied when holders
 * are rebound. Fonts are added through a font sources dialog; selection, upload progress and
 * upload results arrive as events that drive an overlay progress bar and call addFontToBrandKit.
 * The footer placeholder rows depend on whether uploading is allowed and whether the context is a
 * company one, and views found by id are cached until the view is destroyed.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorderio.core.util.withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.utilities.screenKey
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.model.setBrandKitPages
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.parseFontStyle
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.splitCamelCase
import com.dorderio.app.utilities.toFontStyleName
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.view.ProgressBar
import com.dorderio.invitations.R
import app.display.localizedString
import app.model.FileUploadEvent
import app.model.FontFamily
import app.menu.IconPopupMenu
import org.json.JSONObject
import app.core.isReady
import app.core.toolbarActivity
import kotlin.math.max

class BrandKit : BrandKitElementsWithPlaceholders<BrandKitFont>() {
    override val screen = Screen.BRAND_KIT

    override fun cachedItems() = brandKitContext.brandKitFonts

        override fun setItems(items: List<BrandKitFont>) = brandKitContext.setBrandKitFonts(items)
    override val isStaggered: Boolean
        get() = true
    override val isPaginationEnabled: Boolean
        get() = false
    /**
     * Loading only while signed in, and then while the global font list is empty, the context's
     * font cache is still null or the base class is loading; signed out, this is always false.
     */
    override val isLoading get() = isSignedIn() && (Fonts.getFonts().isEmpty() || brandKitContext.brandKitFonts == null || super.isLoading)

    /** The fonts are shown again from the brand kit's cache, where a font added or removed elsewhere is. */
    override fun refreshAdapter() = refreshFromCache()

    /** The fonts are shown from the brand kit's cache, also when loadIfNeeded answers from it at once. */
    override fun refreshItems() = refreshFromCache()

    inner class ViewHolder(v: View) : ElementViewHolder(v) {
        val progressBar: View = v.findViewById(R.id.progressBar)
        val tvFontFamily: TextView = v.findViewById(R.id.tvFontFamily)
        val llStyles: ViewGroup = v.findViewById(R.id.llStyles)

        override fun bind(position: Int, item: BrandKitFont) {
            super.bind(position, item)

            // singleOrNull yields null when a font has no ttf source or more than one, so such
            // fonts show the bare family; with exactly one, a style such as "Bold" gives "Lato
            // Bold", while "Regular" adds nothing.
            val styleName = item.sources.singleOrNull { it.type == "ttf"
            }?.variant?.let { it.toFontStyleName().splitCamelCase() }
            val regularFamily = item.findVariant("regular").toFontStyleName()

            tvFontFamily.text = item.family + if (styleName != null && styleName != "Regular") " $styleName" else ""
            // A recycled holder would otherwise keep the previous font's typeface until the new
            // one arrives.
            tvFontFamily.typeface = null

            progressBar.visibility = View.VISIBLE

            // Without an activity the typeface is not requested and the expanded state below is
            // not restored for this bind.
            val activity = this@BrandKit.activity ?: return
            // The callback checks itemPosition against the bound position, so a result that
            // arrives after the holder was rebound to another row is dropped.
            Fonts.loadTypeface(activity, brandKitContext.toFontFamilies(listOf(item)).first(), regularFamily) { typeface ->
                if (itemPosition == position) {
                    progressBar.visibility = View.INVISIBLE
                    tvFontFamily.typeface = typeface
                }
            }

            // Holders are reused, so the style rows are rebuilt from expandedFonts on every bind.
            setExpanded(item, expandedFonts.contains(item))
        }

        // Records the state first, then clears the style rows; they are rebuilt only when
        // expanding and the holder still has a valid position.
        fun setExpanded(font: BrandKitFont, expanded: Boolean) {
            if (expanded)
                expandedFonts += font
            else
                expandedFonts -= font

            llStyles.removeAllViews()

            if (expanded) {
                val position = getValidPosition()
                if (position != null) {
                    with(this@BrandKit) {
                        // The font is read from items at the holder's position, shadowing the
                        // parameter, so the rows always match what the holder shows.
                        val font = items[position]

                        for (source in font.sources.filter { it.type == "ttf" }) {
                            val styleInstance = source.variant.toFontStyleName().splitCamelCase()

                            val llStyle: View = llStyles.inflateLayout(R.layout.font_style)
                            val progressBar: View = llStyle.findViewById(R.id.progressBar)
                            val tvFontFamily: TextView = llStyle.findViewById<TextView>(R.id.tvFontFamily).apply {
                                text = font.family
                                typeface = null
                            }
                            val tvStyle: TextView = llStyle.findViewById<TextView>(R.id.tvStyle).apply {
                                text = styleInstance
                            }

                            // Returning here leaves setExpanded with only the style rows added so
                            // far.
                            val activity = activity ?: return
                            Fonts.loadTypeface(activity, brandKitContext.toFontFamilies(listOf(font)).first(), styleInstance) { typeface ->
                                if (itemPosition == position) {
                                    progressBar.visibility = View.INVISIBLE
                                    tvFontFamily.typeface = typeface
                                }
                            }

                            // The style row is shown straight away with the default typeface; the
                            // callback swaps in the loaded one if the holder has not moved.
                            llStyles.addView(llStyle)
                        }
                    }
                }
            }
        }

        override fun enableEditing(enable: Boolean) {
            // Read only
        }
    }

    /**
     * Shared by every ViewHolder and by selectElement; setCachedItems clears it when a new list
     * arrives.
     */
    private val expandedFonts = mutableSetOf<BrandKitFont>()

    /**
     * Toggles expansion only when the item's holder is currently bound; an item that is off screen
     * keeps its state.
     */
    override fun selectElement(item: BrandKitFont) {
        if (isReady()) {
            val pos = toAdapterPosition(items.indexOf(item))

            (recyclerView.findViewHolderForAdapterPosition(pos) as? ViewHolder)?.run {
                setExpanded(item, item !in expandedFonts)
            }
        }
    }

    /**
     * Starting with an empty expansion set means every newly cached list is shown collapsed.
     */
    override fun setCachedItems(items: Collection<BrandKitFont>) {
        expandedFonts.clear()

        // Hide embedded and system fonts, and fonts not matching the search query
        super.setCachedItems(items.filter { font ->
            when {
                // The order matters: embedded and system fonts are hidden even when they match,
                // and an empty query keeps everything else before any matching is attempted.
                font.isEmbeddedFont || font.isSystemFont -> false
                searchQuery.isEmpty() -> true
                // A family that fails the query is still kept when the name built from any of its
                // ttf variants matches.
                matchesCurrentQuery(font.family) -> true
                else -> font.sources.any {
                    it.type == "ttf" && matchesCurrentQuery(it.variant.toFontStyleName().splitCamelCase())
                }
            }
        })
    }

    /**
     * A tap only opens the item menu while the context is in editing mode.
     */
    override fun bindItemView(v: View, position: Int) {
        if (brandKitContext.isEditing())
            showItemMenu(v, position)
    }

    override fun showItemMenu(anchor: View, position: Int) {
        // The font is captured when the menu opens, so the delete action acts on that font even if
        // the list changes before the click.
        val font = items[position]
        val popup = IconPopupMenu(activity ?: return, anchor, Gravity.END)

        popup.setTitleResIds(
            R.id.delete to R.string.remove
        )

        popup.inflate(R.menu.brand_kit_font)
        brandKit.button.remove.set(popup.menu.findItem(R.id.delete))

        popup.setOnMenuItemClickListener { mi ->
            when (mi.itemId) {
                R.id.delete -> {
                    font.delete()
                }
            }

            // Returning true marks every click as handled.
            true
        }

        popup.show()
    }

    /**
     * Shows an indeterminate overlay and adds the variant only once the context's font cache
     * exists; the overlay is hidden after the callback whether or not a font came back.
     */
    fun addFontToBrandKit(style: String, family: String, url: String, withToast: Boolean) {
        flProgress?.visibility = View.VISIBLE
        progressBarUpload?.isIndeterminate = true

        if (brandKitContext.brandKitFonts != null) {
            val activity = activity ?: return
            Fonts.addFontVariantToBrandKit(activity, brandKitContext, style, family, url, withToast) { font ->
                if (font != null) {
                    // Families already in the list are refreshed in place, an empty list is
                    // rebuilt through the cache, and any other new family is inserted at the top.
                    val sameFamilyExists = items.filter { it.family == font.family }

                    if (sameFamilyExists.isNotEmpty()) {
                        sameFamilyExists.forEach { refreshItem(it) }
                    } else if (isEmpty) {
                        refreshAdapter()
                    } else {
                        addOrRemoveItem(0, font)
                    }
                }

                flProgress?.visibility = View.GONE
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdFontSelected" -> {
                // True when the activity is null or finishing, so events arriving while the screen
                // goes away are ignored.
                if (activity?.isFinishing != false)
                    return

                // The chosen family is added with its first style entry, the value as the style
                // and the key as the url, and without a toast.
                if (isReady()) {
                    (event.data as? FontFamily)?.let { font ->
                        addFontToBrandKit(font.styles.values.first(), font.family, font.styles.keys.first(), false)
                    }
                }
            }
            "cmdFileUploadProgress" -> {
                if (activity?.isFinishing != false)
                    return

                flProgress?.visibility = View.VISIBLE

                (event.data as? FileUploadEvent).let { upload ->
                    progressBarUpload?.progress = upload?.progress ?: 0
                    progressBarUpload?.isIndeterminate = upload != null && upload.isIndeterminate
                }
            }
            "cmdFileUploaded" -> {
                if (activity?.isFinishing != false)
                    return

                if (isReady()) {
                    flProgress?.visibility = View.GONE

                    // The parsed pair gives the family first and the url second, while the style
                    // comes from event.string; this path shows a toast.
                    val fontStyle = event.text!!.parseFontStyle()
                    addFontToBrandKit(event.string, fontStyle.first, fontStyle.second, true)
                }
            }
            "cmdFileUploadFail" -> {
                if (activity?.isFinishing != false)
                    return

                flProgress?.visibility = View.GONE
            }
            "cmdBrandKitItemsUpdated" -> {
                // Updates for other asset types leave this list untouched.
                if (event.data == BrandKitAssetType.FONT) {
                    refreshAdapter()
                }
            }
        }
    }

    /**
     * One footer while a search query blocks uploading; otherwise five for a company context and
     * four for a user context.
     */
    override val footerCount: Int
        get() = if (!canUpload()) 1 else if (brandKitContext.isCompany) 5 else 4

    // View types of the placeholder rows
    override fun getFooterViewType(adapterPosition: Int): Int = when {
        footerCount == 1 -> -2
        // The fonts' add row follows their section header
        adapterPosition == footerCount - 1 -> 1
        brandKitContext.isCompany -> {
            when (adapterPosition) {
                0 -> 20
                1 -> 21
                2 -> 24
                else -> -2
            }
        }
        else -> {
            when (adapterPosition) {
                0 -> 22
                1 -> 23
                else -> -2
            }
        }
    }

    override fun createSpecialItem(value: String) = BrandKitFont("", value)

    override fun parseItem(joItem: JSONObject) = BrandKitFont(joItem)

    override fun copyItem(item: BrandKitFont) = item.clone()

    /**
     * Integer division with a floor of one: a width of 1080 gives 4 columns, and a width under 240
     * still gives 1.
     */
    override val spanCount: Int
        get() = max(1, screenSize.x / 240)

    /**
     * Type -2 is the section header, 0 a font family row and 1 the add row; other types fall back
     * to the base layouts, and createViewHolder below uses the same codes.
     */
    override fun getLayoutRes(viewType: Int): Int = when (viewType) {
        -2 -> R.layout.item_brand_kit_section_fonts
        0 -> R.layout.item_brand_kit_font_family
        1 -> R.layout.item_brand_kit_font_add
        else -> super.getLayoutRes(viewType)
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitFont> = when (viewType) {
        -2 -> SectionViewHolder(v)
        0 -> ViewHolder(v)
        1 -> AddViewHolder(v, null)
        else -> super.createViewHolder(v, viewType)
    }

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.FONT

    /**
     * Any search text turns uploading off, which also collapses the footers to one.
     */
    override fun canUpload() = searchQuery.isEmpty()

    /**
     * type and elementType are not read; the dialog receives the context as its ordinal.
     */
    override fun launchAddFlow(type: String, elementType: BrandKitAssetType?) {
        val activity = toolbarActivity ?: return
        val fragment = DialogScreen.FONT_SOURCES.create()
        fragment.withArgs("argBrandKitContext" to brandKitContext.ordinal)
        activity.showDialog(fragment)
    }

    /**
     * The global font list is fetched before the base fetch runs; if it fails, the refresh is
     * finished and an error appears only while the screen is visible.
     */
    override fun fetchItems(refresh: Boolean) {
        Fonts.fetchFonts(activity) { loaded ->
            if (refresh) {
                (
                    "${screenKey(screen)}_${if (brandKitContext.isCompany) "company" else "user"}_0"
                ).getPaginationData().lastUpdate = 0L
            }

            if (!loaded) {
                onRefreshFinished()
                if (isVisibleToUser) {
                    showRequestError()
                }
            } else {
                super.fetchItems(refresh)
            }
        }
    }

    override fun remove(item: BrandKitFont): BrandKitFont? {
        // The matching Google font, found by family, is unmarked for this context before the item
        // is removed.
        Fonts.getGoogleFonts().firstOrNull { it.family == item.family }?.setInBrandKit(brandKitContext, false)
        return (super.remove(item) as BrandKitFont?).also {
            // The context's pages are rebuilt from its font families only when an item was
            // actually removed and the font cache is loaded.
            if (it != null && brandKitContext.brandKitFonts != null) {
                brandKitContext.setBrandKitPages(brandKitContext.toFontFamilies())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed view hierarchy, so the cache is emptied.
        clearViews()
    }

    private val viewsById = mutableMapOf<Int, View>()

    /**
     * A lookup that finds nothing is not cached, so it is tried again once the view exists.
     */
    override fun findViewByIdCached(id: Int): View? =
            viewsById[id] ?: view?.findViewById<View>(id)?.also { viewsById[id] = it }

    private val flProgress: FrameLayout?
        get() = findViewByIdCached(R.id.flProgress) as FrameLayout?

    private val progressBarUpload: ProgressBar?
        get() = findViewByIdCached(R.id.progressBarUpload) as ProgressBar?

    override fun clearViews() {
        viewsById.clear()
    }

    override fun onPause() {
        // The font request thread is released before the base pause runs.
        Fonts.releaseFontRequestThread(requireActivity())
        super.onPause()
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)
        // The recycler view is handed to brandKit.fontList after the base restore has run.
        brandKit.fontList.set(recyclerView)
    }

    companion object {
        const val NONE = 0
    }
}
