/*
 * Lists the colors the editor can apply to an element and reports the chosen one through a
 * "cmdColorSelected" event. Arguments and event data fill the shared state (options, design and
 * extracted colors, brand kit items and palettes), and itemsCopy turns that state into a flat list
 * whose shape depends on the app bar offset: a short horizontal strip while collapsed, or a grid
 * split into titled sections otherwise. markLoaded starts the loads, each load callback calls
 * reloadWhenReady, and the list is rebuilt only once every source has reported. Section "more"
 * buttons and the custom item open ColorPickerActivity, whose result triggers a reload.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitItems
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.recentColors
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.tintOrDefault
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfter
import com.dorderio.core.util.lowerCaseName
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.showViewToast
import com.dorderio.core.util.toIdentifier
import com.dorderio.invitations.R
import com.google.android.material.appbar.AppBarLayout
import app.editor.NestedScrollRecyclerFragment
import com.dorderio.app.utilities.postEvent
import app.core.argumentsBundle
import app.core.isVisibleFragment
import app.core.setImageTint
import app.core.toolbarActivity
import app.display.setDrawable
import kotlin.collections.take
import kotlin.collections.takeLast
import kotlin.math.abs
import kotlin.text.removePrefix
import kotlinx.android.synthetic.main.fragment_pull_out_color_picker.*
import app.menu.StyledPopupMenu
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import app.display.color
import app.display.dimenPixelSize
import app.display.dpAsPx
import app.display.loadDrawable
import app.display.luminance
import app.display.primaryColor
import com.dorderio.app.utilities.displayName
import app.display.string
import app.display.surfaceColor
import app.display.toHexString

open class PullOutColorPicker : NestedScrollRecyclerFragment<PullOutColorPicker.AvailableColor>() {
    override val screen = Screen.PULL_OUT_COLOR_PICKER

    private val userBrandKitContext = BrandKitContext.EDITOR_USER_ASSETS
    /**
     * Null outside the company flow; every company step below is skipped through this null.
     */
    private val companyBrandKitContext = if (isCompanyFlow) BrandKitContext.EDITOR_COMPANY_ASSETS else null

    /**
     * && binds tighter than ||, so loading is true when no color source has arrived yet, when the
     * library is unlocked and the user cache has expired, or when a company context exists and its
     * cache has expired.
     */
    override val isLoading: Boolean
        get() = options == null && designColors == null && extractedColors == null ||
                isLibraryUnlocked && isCacheExpired(userCacheKey) ||
                companyBrandKitContext != null && isCacheExpired(companyCacheKey)

    /**
     * Shows the progress view only while refreshing.
     */
    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        setProgressVisibility(if (refreshing) View.VISIBLE else View.GONE)
    }

    /**
     * A list entry: a plain swatch, a section header (section = true, drawn with
     * Color.TRANSPARENT), or a palette shown by its first color.
     */
    data class AvailableColor(
        @ColorInt val color: Int,
        val type: ColorsType,
        val name: String? = null,
        val palette: BrandKitPalette? = null,
        val section: Boolean = false
    ) {
        /**
         * Equality and hash use only the color, so every contains() check in itemsCopy drops any
         * later entry with the same color, whatever its type, name or palette. Example: a recent
         * 0xFFFF0000 is listed first, so the same red among design colors is skipped.
         */
        override fun equals(other: Any?) = other is AvailableColor && color == other.color

        override fun hashCode() = color
    }

    /**
     * Element index read from the "item" argument; it is passed on to ColorPickerActivity.
     */
    private var itemIndex = 0

    /**
     * Fixed choices from "argOptions"; when set, they replace every other source and no custom
     * item is added.
     */
    private var options: Array<String>? = null

    private var designColors: List<Int>? = null
    private var extractedColors: List<Int>? = null

    /**
     * Set by readArguments; adds the NONE entry at index 0 and shifts the custom entry to index 1.
     */
    private var showNoColorOption = false

    /**
     * Last app bar vertical offset; 0 when the bar is fully expanded and negative as it scrolls
     * away. isCollapsed compares it against the threshold.
     */
    private var appBarOffset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readArguments()
    }

    fun checkAppService() = true

    override val shadowView: View?
        get() = vShadow

    /**
     * Syncs appBarOffset from the toolbar activity, keeping the old value when there is none. When
     * collapsed, it disables pull-to-refresh and lays the list out horizontally.
     */
    override fun clearViewHolders() {
        super.clearViewHolders()

        appBarOffset = toolbarActivity?.appBarOffset ?: appBarOffset

        val collapse = isCollapsed

        swipeRefreshLayout?.isEnabled = !collapse

        if (collapse)
            (layoutManagerSafe as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    /**
     * Padding is 12 dp on both sides and 8 dp at the bottom; the 24 dp of side padding is what
     * spanCount subtracts from the width.
     */
    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)

        recyclerView.setPadding(12.dpAsPx, 0, 12.dpAsPx, 8.dpAsPx)
        recyclerView.setBackgroundColor(primaryColor)

        addSpacing(4)
    }

    /**
     * Only section headers are selectable.
     */
    override fun isItemSelectable(item: AvailableColor) = item.section

    /**
     * Collapsed mode uses one span so the horizontal strip holds a single row. Otherwise the count
     * is how many circles fit across the width. Example: a width of 1080 px minus 48 px of padding
     * leaves 1032 px; with an 80 px circle and 8 px margins the size is 96 px, and 1032 / 96 gives
     * 10 columns.
     */
    override val spanCount: Int get() {
        return if (isCollapsed) {
            1
        } else {
            val width = screenSize.x - 24.dpAsPx - if (isTablet) 2 * R.dimen.editor_bar_size.dimenPixelSize else 0
            val size = R.dimen.color_circle_diameter.dimenPixelSize + 2 * R.dimen.color_circle_margin.dimenPixelSize
            width / size
        }
    }

    /**
     * The sign-in flow is not treated as started while the main progress view is visible.
     */
    override val isSignInFlowStarted: Boolean get() {
        return super.isSignInFlowStarted && progressMain?.visibility != View.VISIBLE
    }

    /**
     * The text passed to showViewToast is the item's name, or its hex string when the name is null
     * or empty.
     */
    override fun bindItemView(view: View, position: Int) {
        val item = items[position]

        view.showViewToast(if (item.name.isNullOrEmpty()) item.color.toHexString() else item.name)
    }

    /**
     * Position -1 maps to 2 only when the no-color option is shown; every other position maps to
     * -2.
     */
    override fun toDataPosition(position: Int) = when {
        showNoColorOption && position == -1 -> 2
        else -> -2
    }

    /**
     * Header row for a section. Its "more" button opens ColorPickerActivity for the section item
     * at the clicked position.
     */
    inner class SectionViewHolder(view: View) : BaseItemHolder(view, true) {
        private val title: TextView = view.findViewById(R.id.tvName)
        private val more: View = view.findViewById(R.id.bMore)

        init {
            view.setFullSpan(true)

            setOnPositionClickListener(more) {
                openColorPicker(items[it])
            }

            more.setToastOnLongClick(R.string.more_options)
        }

        /**
         * Tags the button with a test key built from the type name. The button is shown for recent
         * and user assets, for company assets only with the "assets_manage" permission, and never
         * for other types.
         */
        override fun bindItem(position: Int, item: AvailableColor) {
            colorPicker.button.moreOptions.set(more, item.type.name)

            title.text = item.name

            more.isVisible = when (item.type) {
                ColorsType.RECENT, ColorsType.USER_ASSETS -> true
                ColorsType.COMPANY_ASSETS -> hasPermission("assets_manage")
                else -> false
            }
        }
    }

    open inner class CardColorViewHolder(view: View) : BaseItemHolder(view, true) {
        protected val card: CardView = view.findViewById(R.id.cvCircle)

        override fun bindItem(position: Int, item: AvailableColor) {
            card.setCardBackgroundColor(item.color)
        }
    }

    /**
     * Swatch for a multi-color palette in collapsed mode, overlaid with a palette icon.
     */
    inner class PaletteColorViewHolder(view: View) : CardColorViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.ivPalette)

        override fun bindItem(position: Int, item: AvailableColor) {
            super.bindItem(position, item)

            // Drops the alpha so luminance is measured on the opaque color. A difference under 0.1
            // from white's luminance switches the icon to black.
            val rgb = Color.rgb(Color.red(item.color), Color.green(item.color), Color.blue(item.color))

            image.setDrawable(R.drawable.ic_palette_24dp)
            image.setImageTint(
                // Dark icon on colors that are about as light as white
                if (abs(luminance(rgb) - luminance(Color.WHITE)) < 0.1)
                    Color.BLACK
                else
                    Color.WHITE
            )
        }
    }

    /**
     * Holder for the NONE and CUSTOM items. It sets a test key by type, or clears it for types
     * without a key.
     */
    open inner class ColorItemViewHolder(view: View) : BaseItemHolder(view, true) {
        override fun bindItem(position: Int, item: AvailableColor) {
            when (item.type) {
                ColorsType.NONE -> colorPicker.button.noColor
                ColorsType.CUSTOM -> colorPicker.button.colorWheel
                ColorsType.USER_ASSETS -> colorPicker.button.addToBrandKit
                ColorsType.COMPANY_ASSETS -> colorPicker.button.addToCompanyAssets
                else -> null
            }?.set(itemView) ?: itemView.resetTestKey()
        }
    }

    override val layoutRes get() = R.layout.fragment_pull_out_color_picker

    override val emptyMessageRes = 0

    override val isStaggered get() = false

    override val isEmptyStateEnabled get() = true

    override val isPaginationEnabled get() = false

    /**
     * View types come from getItemViewType and must match getLayoutRes: 1 section, 2 none, 3
     * custom, 4 palette, anything else a plain card.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<AvailableColor> {
        return when (viewType) {
            1 -> SectionViewHolder(v)
            2 -> ColorItemViewHolder(v)
            3 -> ColorItemViewHolder(v)
            4 -> PaletteColorViewHolder(v)
            else -> CardColorViewHolder(v)
        }
    }

    override fun getLayoutRes(viewType: Int) = when (viewType) {
        1 -> R.layout.item_color_section
        2 -> R.layout.item_color_none
        3 -> R.layout.item_color_custom
        4 -> R.layout.item_color_palette
        else -> R.layout.item_color
    }

    /**
     * Order matters: the section check runs before the type checks, so a section header never gets
     * the NONE or CUSTOM layouts. Palette icons are used only in collapsed mode and only for
     * palettes with more than one color.
     */
    override fun getItemViewType(position: Int): Int = items[position].run {
        when {
            section -> 1
            type == ColorsType.NONE -> 2
            type == ColorsType.CUSTOM -> 3
            isCollapsed && (palette?.colors?.size ?: 0) > 1 -> 4
            else -> 0
        }
    }

    /**
     * Beyond the base check, the list counts as empty when no option, design or extracted colors
     * have arrived and either the library is locked or every user and company brand kit list is
     * null.
     */
    override val isEmpty: Boolean get() {
        if (super.isEmpty)
            return true

        if (options == null && designColors == null && extractedColors == null) {
            if (!isLibraryUnlocked)
                return true

            if (userBrandKitContext.brandKitItems == null && userBrandKitContext.brandKitPalettes == null &&
                companyBrandKitContext?.let { it.brandKitItems } == null &&
                companyBrandKitContext?.let { it.brandKitPalettes } == null
            )
                return true
        }

        return false
    }

    /**
     * 0 means not computed yet; getCollapseThreshold fills it once with -16 dp in pixels, which is
     * never 0.
     */
    private var collapseThreshold = 0

    /**
     * Collapsed while the bar is within 16 dp of fully expanded. Example: at 2x density the
     * threshold is -32 px, so an offset of -10 is collapsed and -50 is not.
     */
    private val isCollapsed: Boolean
        get() = appBarOffset >= getCollapseThreshold()

    private fun getCollapseThreshold(): Int {
        if (collapseThreshold == 0)
            collapseThreshold = (-16).dpAsPx

        return collapseThreshold
    }

    /**
     * Builds the list. Given options, it maps each string through color() and drops strings that
     * give null. Otherwise it uses the collapsed or sectioned layout below. The NONE and CUSTOM
     * entries are then inserted by index, so deduplication never removes them.
     */
    override val itemsCopy: List<AvailableColor> get() {
        return (options?.mapNotNull { color(it)?.let { AvailableColor(it, ColorsType.OPTIONS) } }?.toMutableList() ?: mutableListOf<AvailableColor>().apply {
            if (isCollapsed) {
                // Only palettes with at least one color are kept. companyPalettes stays null
                // outside the company flow.
                val userPalettes = userBrandKitContext.brandKitPalettes?.filter { it.colors.isNotEmpty() }?.toMutableList() ?: mutableListOf()
                val companyPalettes = companyBrandKitContext?.let { it.brandKitPalettes }?.filter { it.colors.isNotEmpty() }?.toMutableList()

                // The default palettes are prepended unless there are no user palettes and the
                // company list exists but is empty. A null company list counts as non-empty here,
                // because null != true.
                if (userPalettes.isNotEmpty() || companyPalettes?.isEmpty() != true) {
                    userBrandKitContext.palette?.let { userPalettes.add(0, it) }
                    companyBrandKitContext?.palette?.let { companyPalettes?.add(0, it) }
                }

                val recents = recentColors

                // At most three recent colors lead the strip.
                recents.asSequence().take(3).forEach { add(AvailableColor(it, ColorsType.RECENT)) }

                if (userPalettes.isNotEmpty())
                    // Each palette becomes one swatch with its first color. It carries the
                    // palette's name when it has several colors, and otherwise the single color's
                    // name.
                    userPalettes.filter { it.colors.isNotEmpty() }.forEach {
                        add(
                            AvailableColor(
                                it.colors.first().color,
                                ColorsType.USER_ASSETS,
                                if (it.colors.size > 1) it.name else it.colors.first().name,
                                it
                            )
                        )
                    }

                if (!companyPalettes.isNullOrEmpty())
                    companyPalettes.filter { it.colors.isNotEmpty() }.forEach {
                        add(
                            AvailableColor(
                                it.colors.first().color,
                                ColorsType.COMPANY_ASSETS,
                                if (it.colors.size > 1) it.name else it.colors.first().name,
                                it
                            )
                        )
                    }

                // The remaining recents follow; the ones already added are skipped by the
                // color-only equality.
                recents.asSequence().map { AvailableColor(it, ColorsType.RECENT) }.forEach {
                    if (!contains(it))
                        add(it)
                }

                take(7)

                // Brand kit items are listed one by one only when there are no palettes to show
                // them through.
                if (userPalettes.isEmpty() && companyPalettes.isNullOrEmpty()) {
                    // Split the room between user and company colors when both are available
                    val targetCount = if (!userBrandKitContext.brandKitItems.isNullOrEmpty() &&
                        companyBrandKitContext != null && !companyBrandKitContext.brandKitItems.isNullOrEmpty()
                    ) 5 else 10

                    if (!userBrandKitContext.brandKitItems.isNullOrEmpty()) {
                        userBrandKitContext.brandKitItems!!.asSequence()
                            .map { AvailableColor(it.color, ColorsType.USER_ASSETS) }
                            .forEach {
                                if (!contains(it))
                                    add(it)
                            }
                        take(targetCount)
                    }

                    if (companyBrandKitContext != null && !companyBrandKitContext.brandKitItems.isNullOrEmpty()) {
                        companyBrandKitContext.brandKitItems!!.asSequence()
                            .map { AvailableColor(it.color, ColorsType.COMPANY_ASSETS) }
                            .forEach {
                                if (!contains(it))
                                    add(it)
                            }
                        take(targetCount)
                    }
                }

                // Then, in order: design colors, brand kit items again, recents, extracted colors
                // and the defaults, each skipping colors already present.
                designColors?.asSequence()?.map { AvailableColor(it, ColorsType.DESIGN) }?.forEach {
                    if (!contains(it))
                        add(it)
                }

                if (userPalettes.isEmpty() && companyPalettes.isNullOrEmpty()) {
                    if (!userBrandKitContext.brandKitItems.isNullOrEmpty())
                        userBrandKitContext.brandKitItems!!.asSequence()
                            .map { AvailableColor(it.color, ColorsType.USER_ASSETS) }
                            .forEach {
                                if (!contains(it))
                                    add(it)
                            }

                    if (companyBrandKitContext != null && !companyBrandKitContext.brandKitItems.isNullOrEmpty())
                        companyBrandKitContext.brandKitItems!!.asSequence()
                            .map { AvailableColor(it.color, ColorsType.COMPANY_ASSETS) }
                            .forEach {
                                if (!contains(it))
                                    add(it)
                            }
                }

                recents.asSequence().map { AvailableColor(it, ColorsType.RECENT) }.forEach {
                    if (!contains(it))
                        add(it)
                }

                takeLast(7)

                extractedColors?.asSequence()?.map { AvailableColor(it, ColorsType.EXTRACTED) }?.forEach {
                    if (!contains(it))
                        add(it)
                }

                ColorsType.defaultColors.asSequence().map { AvailableColor(it, ColorsType.DEFAULT) }.forEach {
                    if (!contains(it))
                        add(it)
                }
            } else {
                // Expanded layout: each non-empty source gets a transparent header row followed by
                // its colors, and duplicates across sections are kept.
                val recents = recentColors

                if (recents.isNotEmpty())
                    add(AvailableColor(Color.TRANSPARENT, ColorsType.RECENT, string(R.string.recently_used), section = true))

                recents.forEach { add(AvailableColor(it, ColorsType.RECENT)) }

                if (designColors?.isNotEmpty() == true)
                    add(AvailableColor(Color.TRANSPARENT, ColorsType.DESIGN, string(R.string.used_in_design), section = true))

                designColors?.forEach { add(AvailableColor(it, ColorsType.DESIGN)) }

                val userColorOptionsSection = userBrandKitContext.palette

                // The default user palette becomes a header; each plain brand kit item is linked
                // to it so the "more" action opens the right palette.
                if (userColorOptionsSection != null)
                    add(AvailableColor(Color.TRANSPARENT, ColorsType.USER_ASSETS, userColorOptionsSection.name, userColorOptionsSection, true))

                userBrandKitContext.brandKitItems?.forEach {
                    add(AvailableColor(it.color, ColorsType.USER_ASSETS, it.name, userColorOptionsSection))
                }

                // A palette's header is added only when it has colors, so empty palettes leave no
                // row.
                userBrandKitContext.brandKitPalettes?.forEach { userPalette ->
                    if (userPalette.colors.isNotEmpty())
                        add(AvailableColor(Color.TRANSPARENT, ColorsType.USER_ASSETS, userPalette.name, userPalette, true))

                    this += userPalette.colors.map {
                        AvailableColor(
                            it.color,
                            ColorsType.USER_ASSETS,
                            it.name,
                            userPalette
                        )
                    }
                }

                val companyColorOptionsSection = companyBrandKitContext?.palette

                if (companyColorOptionsSection != null)
                    add(AvailableColor(Color.TRANSPARENT, ColorsType.COMPANY_ASSETS, companyColorOptionsSection.name, companyColorOptionsSection, true))

                companyBrandKitContext?.let { it.brandKitItems }?.forEach {
                    add(AvailableColor(it.color, ColorsType.COMPANY_ASSETS, it.name, companyColorOptionsSection))
                }

                companyBrandKitContext?.let { it.brandKitPalettes }?.forEach { companyPalette ->
                    if (companyPalette.colors.isNotEmpty())
                        add(AvailableColor(Color.TRANSPARENT, ColorsType.COMPANY_ASSETS, companyPalette.name, companyPalette, true))

                    this += companyPalette.colors.map {
                        AvailableColor(
                            it.color,
                            ColorsType.COMPANY_ASSETS,
                            it.name,
                            companyPalette
                        )
                    }
                }

                if (extractedColors?.isNotEmpty() == true)
                    add(AvailableColor(Color.TRANSPARENT, ColorsType.EXTRACTED, string(R.string.used_in_images), section = true))

                extractedColors?.forEach { add(AvailableColor(it, ColorsType.EXTRACTED)) }

                // The "more" header and the default colors are always added, so this layout is
                // never empty.
                add(AvailableColor(Color.TRANSPARENT, ColorsType.DEFAULT, string(R.string.more), section = true))
                ColorsType.defaultColors.forEach { add(AvailableColor(it, ColorsType.DEFAULT)) }
            }
        }).apply {
            if (showNoColorOption) {
                add(0, AvailableColor(Color.TRANSPARENT, ColorsType.NONE))
            }

            // Without options, a custom-color entry goes right after NONE when NONE is shown, and
            // first otherwise.
            if (options == null) add(if (showNoColorOption) 1 else 0, AvailableColor(Color.TRANSPARENT, ColorsType.CUSTOM))
        }
    }

    /**
     * Rebuilds the list only when design and extracted colors and all four load flags are in
     * place. Each fetch callback calls this, so the last one to finish triggers the reload.
     */
    fun reloadWhenReady() {
        if (designColors != null && extractedColors != null && userAssetColorsLoaded && userPalettesLoaded &&
            companyAssetColorsLoaded && companyPalettesLoaded
        ) {
            reloadData()
            clearLoading()
        }
    }

    private var userAssetColorsLoaded = false
    private var companyAssetColorsLoaded = false
    private var userPalettesLoaded = false
    private var companyPalettesLoaded = false

    /**
     * With options there is nothing else to load: empty design and extracted lists clear the first
     * loading clause. Otherwise the four flags are recomputed, a fetch starts for each false flag,
     * and each fetch reports back through reloadWhenReady.
     */
    override fun markLoaded() {
        if (options != null) {
            designColors = emptyList()
            extractedColors = emptyList()

            clearLoading()
        } else if (designColors == null || extractedColors == null || !userAssetColorsLoaded || !userPalettesLoaded) {
            if (designColors == null || extractedColors == null) {
                // Asks for design and extracted colors after 1000 ms with "cmdRequestColors"; the
                // answer arrives as "cmdShowColors".
                runAfter(1000L) {
                    postEvent("cmdRequestColors", 0L)
                }
            }

            if (isLibraryUnlocked) {
                // A source counts as loaded only when it has items and its cache has not expired.
                // An expired cache fetches again even when items are present.
                userAssetColorsLoaded = !userBrandKitContext.brandKitItems.isNullOrEmpty() && !isCacheExpired(userCacheKey)
            } else {
                userAssetColorsLoaded = true // Don't check for content to load if library is locked
            }

            companyAssetColorsLoaded = if (companyBrandKitContext != null) {
                !companyBrandKitContext.brandKitItems.isNullOrEmpty() && !isCacheExpired(companyCacheKey)
            } else {
                true // Don't check for content to load if not the company flow
            }

            if (isLibraryUnlocked) {
                userPalettesLoaded = !userBrandKitContext.brandKitPalettes.isNullOrEmpty() && !isCacheExpired(userCacheKey)
            } else {
                userPalettesLoaded = true // Don't check for content to load if library is locked
            }

            companyPalettesLoaded = if (companyBrandKitContext != null) {
                !companyBrandKitContext.brandKitPalettes.isNullOrEmpty() && !isCacheExpired(companyCacheKey)
            } else {
                true // Don't check for content to load if not the company flow
            }

            if (!userAssetColorsLoaded) {
                userBrandKitContext.fetchAssets(BrandKitAssetType.COLOR, activity) {
                    userAssetColorsLoaded = true
                    reloadWhenReady()
                }
            }

            if (!companyAssetColorsLoaded) {
                companyBrandKitContext?.fetchAssets(BrandKitAssetType.COLOR, activity) {
                    companyAssetColorsLoaded = true
                    reloadWhenReady()
                }
            }

            if (!userPalettesLoaded) {
                userBrandKitContext.fetchAssets(BrandKitAssetType.PALETTE, activity) {
                    userPalettesLoaded = true
                    reloadWhenReady()
                }
            }

            if (!companyPalettesLoaded) {
                companyBrandKitContext?.fetchAssets(BrandKitAssetType.PALETTE, activity) {
                    companyPalettesLoaded = true
                    reloadWhenReady()
                }
            }
        } else {
            clearLoading()
        }
    }

    /**
     * Cache keys joined to isCacheExpired for user and company brand kit colors.
     */
    private val userCacheKey get() = "${Screen.BRAND_KIT_COLORS.displayName}_user_0"
    private val companyCacheKey get() = "${Screen.BRAND_KIT_COLORS.displayName}_company_0"

    override fun onResume() {
        super.onResume()

        // Skips the reload while the sign-in flow is active.
        if (!isSignInFlowStarted)
            reloadData()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Read before appBarOffset is updated, so collapse is the previous mode. Lists are
        // refreshed only when the new offset crosses the threshold in either direction. Example:
        // with a -32 px threshold, moving from -10 to -40 switches to the grid.
        val collapse = isCollapsed

        appBarOffset = verticalOffset

        if (isVisibleFragment && if (collapse) verticalOffset < getCollapseThreshold() else verticalOffset >= getCollapseThreshold()) {
            refreshData()
            reloadData()
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> {
                retryOrUpdate()
            }
            "cmdSilentUpdate" -> {
                // Merges the new arguments into the existing bundle before re-reading them, so
                // keys not sent again keep their values.
                argumentsBundle.putAll(event.data as Bundle)
                readArguments()

                if (isLoading)
                    reloadOrRefresh()
                else
                    reloadData()
            }
            "cmdShowColors" -> {
                @Suppress("UNCHECKED_CAST")
                designColors = event.data as List<Int>
                @Suppress("UNCHECKED_CAST")
                extractedColors = event.extra as? List<Int> ?: emptyList()

                reloadWhenReady()
            }
            "cmdBrandKitItemsUpdated" -> {
                // Only color and palette changes affect this list.
                if (event.data == BrandKitAssetType.COLOR || event.data == BrandKitAssetType.PALETTE)
                    reloadData()
            }
            else -> super.onEventMainThread(event)
        }
    }

    private fun readArguments() {
        argumentsBundle.run {
            itemIndex = getInt("item")

            // The element type comes from its ordinal, so the argument must be a valid index into
            // ElementType.values().
            val elementType = ElementType.values()[getInt("argElementType")]

            // Text stickers never show NONE. Non-company flows and non-background elements always
            // do. For a company background, NONE shows only when the restrictions JSON has a
            // background object whose "basic.image" is not false. Example: {"background":{}} shows
            // it, but missing restrictions do not.
            showNoColorOption = when {
                elementType == ElementType.textSticker -> false
                !isCompanyFlow || elementType != ElementType.background -> true
                containsKey("argRestrictions") -> JSONObject(getString("argRestrictions")!!).optJSONObject(ElementType.background.lowerCaseName)?.run {
                    optJSONObject("basic")?.optBoolean("image") != false
                } ?: false
                else -> false
            }

            options = getStringArray("argOptions")
        }
    }

    private fun openColorPicker(item: AvailableColor) {
        val isSection = item.section

        // Request code 9103 is matched in onActivityResult. From a section, the activity gets a
        // "more options" title, no-color disabled and no custom picker. argColors is design plus
        // extracted colors, or null before design colors arrive.
        startActivityForResult(
            activity?.intentFor<ColorPickerActivity>(
                "item" to itemIndex,
                "index" to item.type.ordinal,
                "text" to if (isSection) string(R.string.more_options) else null,
                "argDisableNoColorOption" to (!showNoColorOption || isSection),
                "argShowCustomColorPicker" to !isSection,
                "argPalette" to item.palette?.toJsonWithIds()?.toString()
            )?.apply {
                putExtra(
                    "argBrandKitContext",
                    when (item.type) {
                        // Company items use the company context, or EDITOR_COMPANY_ASSETS outside
                        // the company flow. Every other type uses the user context.
                        ColorsType.COMPANY_ASSETS -> (companyBrandKitContext ?: BrandKitContext.EDITOR_COMPANY_ASSETS).ordinal
                        else -> userBrandKitContext.ordinal
                    }
                )
                putIntegerArrayListExtra(
                    "argColors",
                    designColors?.let { colors ->
                        ArrayList(colors).apply {
                            extractedColors?.let { addAll(it) }
                        }
                    }
                )
            },
            9103
        )
    }

    private fun selectColor(item: AvailableColor, color: Int) {
        // Only picks from recent entries go through addRecentColor; the event is posted for every
        // type.
        if (item.type == ColorsType.RECENT)
            color.addRecentColor()

        Event("cmdColorSelected", color).post(0L)
    }

    override fun onItemClick(view: View, position: Int) {
        val item = items[position]

        // Headers do nothing on click, since their actions are on the "more" button.
        if (item.section)
            return

        if (item.type == ColorsType.CUSTOM) {
            openColorPicker(item)
            return
        }

        val palette = item.palette

        // In collapsed mode a multi-color palette opens a menu instead of applying its first
        // color. Color items use their index as the id, and an optional title with id -1 appears
        // only when paletteId > 0.
        if (palette != null && palette.colors.size > 1 && isCollapsed) {
            val strokeColor = surfaceColor
            val activity = activity ?: return

            val popup = StyledPopupMenu(activity, view, Gravity.START)

            if (palette.paletteId > 0L)
                popup.menu.add(0, -1, 0, palette.name)

            palette.colors.forEachIndexed { index, brandKitColor ->
                val menuItem = popup.menu.add(0, index, 0, brandKitColor.colorHex)
                colorPicker.button.set(menuItem, brandKitColor.colorHex.removePrefix("#").toIdentifier())
                val icon = activity.loadDrawable(R.drawable.solid_circle_stroked_32dp)
                icon.tintOrDefault(brandKitColor.color, strokeColor)
                menuItem.icon = icon
            }

            popup.setOnMenuItemClickListener {
                // The title item (-1) selects nothing; other ids index into palette.colors.
                if (it.itemId >= 0)
                    selectColor(item, palette.colors[it.itemId].color)

                true
            }

            popup.show()
        } else {
            val color = item.color

            selectColor(item, color)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After the picker returns, the list reloads so colors added there show up, and the result
        // is also handed to the toolbar activity.
        if (requestCode == 9103) {
            reloadData()
            toolbarActivity?.onActivityResult(requestCode, resultCode, data) // pass it to activity
        }
    }
}
