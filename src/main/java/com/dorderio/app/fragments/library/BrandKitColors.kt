package com.dorderio.app.fragments.library

import app.callbacks2.Analytics
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import app.model.BrandKitColor
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.flattenBrandKitPalettes
import com.dorderio.app.model.brandKitItems
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.model.setBrandKitItems
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.colorToBgr
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.toastMessage
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.invitations.R
import app.core.copyToClipboard
import app.core.logThrowable
import app.core.isAlive
import com.dorderio.core.util.removeProgressBar
import org.jetbrains.anko.intentFor
import app.menu.IconPopupMenu
import org.json.JSONObject
import app.display.dimen
import app.display.dp
import app.display.toHexString
import com.dorderio.core.util.applyPadding

class BrandKitColors : BrandKitElements<BrandKitColor>() {

    override val screen = Screen.BRAND_KIT_COLORS

    private var itemId = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 9103 is the request code used by startColorPicker. The progress bar is removed even when
        // the picker was cancelled.
        if (requestCode == 9103) {
            removeProgressBar()

            if (resultCode == Activity.RESULT_OK)
                // The picked color comes back under the same "item" key that startColorPicker
                // sends. A missing extra becomes 0.
                updateOrAddColor(data?.getIntExtra("item", 0) ?: 0)
        }
    }

    var editingColor: BrandKitColor? = null

    /** Palette that a newly picked color goes into, none for loose colors. */
    var currentPalette: BrandKitPalette? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The scroll target is only taken on first creation, so it isn't repeated after
        // recreation.
        palette = if (savedInstanceState == null)
            arguments?.getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) }
        else
            null

        // Editing needs both the inherited flag and a manager or editor role.
        editable = editable && (brandKitContext.isManager || brandKitContext.isEditor)

        itemId = arguments?.getInt("item") ?: 0
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        recyclerView.applyPadding(dp(12))
    }

    override fun onEventMainThread(event: Event) {
        if (event.command == "cmdAddColorToBrandKit") {
            val colorCode = event.number
            val palette = event.data as? BrandKitPalette
            editingColor = null
            currentPalette = palette

            // Palettes are not loaded yet, so the color is added once they are
            if (palette != null && (isEmpty || items.none { it.paletteId > 0L })) {
                // The pending color is applied in the fetchItems callback once the palette rows
                // exist. Only then can insertItem find the palette's section.
                pendingColorAdd = colorCode to palette
                refresh()
                return
            }

            if (palette != null) {
                val sectionHeadingIndex = items.indexOfFirst {
                    it.paletteId == palette.paletteId && it.type == "SECTION"
                }

                scrollToAdapterPosition(toAdapterPosition(sectionHeadingIndex))
            } else {
                scrollToAdapterPosition(0)
            }

            updateOrAddColor(colorCode)
        } else {
            super.onEventMainThread(event)
        }
    }

    private var pendingColorAdd: Pair<Int, BrandKitPalette>? = null

    /** Palette to scroll to once the items are shown. */
    private var palette: BrandKitPalette? = null
    @JvmField var pendingAddPalette = false

    /**
     * View types must match getLayoutId: -2 add-palette button, 0 color circle, 3 palette section.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitColor> {
        return when (viewType) {
            -2 -> AddPaletteViewHolder(v)
            0 -> CircleViewHolder(v)
            3 -> PaletteViewHolder(v)
            else -> super.createDefaultViewHolder(v, viewType)
        }
    }

    override fun getLayoutRes(viewType: Int): Int = when (viewType) {
        -2 -> R.layout.item_brand_kit_section_colors
        0 -> R.layout.item_color
        3 -> R.layout.item_brand_kit_palette
        else -> super.getLayoutRes(viewType)
    }

    /**
     * The 24dp matches the 12dp recycler padding on each side. For example, 1008 px of usable
     * width ÷ (120 + 2 × 12) px per circle = 7 columns. Integer division drops the remainder.
     */
    override val spanCount: Int get() =
        (screenSize.x - dp(24)) /
            (dimen(R.dimen.color_circle_diameter) + dimen(R.dimen.color_circle_margin) * 2)

    override fun cachedItems(): MutableList<BrandKitColor>? = brandKitContext.brandKitItems

    override fun setItems(items: List<BrandKitColor>) {
        brandKitContext.setBrandKitItems(items)
    }

    /**
     * Cached loose colors are followed by the flattened palettes when both exist. With no cache
     * the superclass decides, and with a cache but no palettes only the cache is used.
     */
    override val itemsCopy: List<BrandKitColor> get() {
        var list: List<BrandKitColor>? = cachedItems()
        val palettesItems = brandKitContext.brandKitPalettes?.flattenBrandKitPalettes(editable)
        if (list != null && palettesItems != null)
            list = list + palettesItems
        else if (list == null)
            list = super.itemsCopy
        return list.orEmpty()
    }

    override fun parseItem(joItem: JSONObject) = BrandKitColor(joItem)

    override val assetType: BrandKitAssetType get() = BrandKitAssetType.COLOR

    override val isStaggered get() = true

    override val isSearchVisible get() = false

    override fun createSpecialItem(what: String) = BrandKitColor(what)

    override fun copyItem(item: BrandKitColor) = item.clone()

    override fun fetchItems(refresh: Boolean) {
        if (refresh) {
            fetchItems(refresh, false)
            // The palettes are the rest of the list
            fetchItems(false)
        } else {
            brandKitContext.fetchAssets(BrandKitAssetType.PALETTE, activity) { success ->
                if (success) {
                    getRecyclerPagination().isMorePages = false
                    // This relies on a successful fetch having stored the palettes.
                    setItems(itemsCopy as Collection<BrandKitColor>)
                } else if (isAlive) {
                    showError()
                }

                hideProgress()
                clearLoading()

                // The dialog opens only after palettes are known, so addPalette computes the new
                // order from the loaded list.
                if (pendingAddPalette) {
                    pendingAddPalette = false

                    if (brandKitContext.brandKitPalettes != null)
                        addPalette()
                }

                // A pending color add takes precedence over the scroll target. Both are cleared
                // after use, so each runs once.
                val pending = pendingColorAdd

                if (pending != null) {
                    val colorIndex = items.indexOfFirst {
                        it.paletteId == pending.second.paletteId && it.type != "SECTION"
                    }

                    scrollToAdapterPosition(toAdapterPosition(colorIndex))

                    updateOrAddColor(pending.first)
                    pendingColorAdd = null
                } else {
                    val palette = palette

                    if (palette != null) {
                        val colorIndex = items.indexOfFirst {
                            it.paletteId == palette.paletteId && it.type != "SECTION"
                        }

                        scrollToAdapterPosition(toAdapterPosition(colorIndex))

                        this.palette = null
                    }
                }
            }
        }
    }

    override val headerCount get() = 0

    override val footerCount get() = if (editable) 1 else 0

    override val isPaginationEnabled get() = isLibraryUnlocked()

    override fun onItemClick(v: View, position: Int) {
        onItemClick(v, position, false)
    }

    /**
     * Editors select on a short click, and placeholder setup returns the color to the caller.
     * Everyone else gets the menu when editable, a clipboard copy on a long click, or a toast on a
     * short click.
     */
    fun onItemClick(v: View, position: Int, longClick: Boolean) {
        val item = items[position]

        if (checkBrandKitAccess(!longClick)) {
            if (!longClick && brandKitContext.isEditor) {
                Event("cmdColorSelected", number = item.colorRgb, data = item).post(0L)
                selectElement(item)
            } else if (!longClick && brandKitContext.isPlaceholderSetup) {
                item.colorRgb.addRecentColor()
                // The color is added to recents before being returned under the "item" key.
                activity?.setResult(Activity.RESULT_OK, Intent().putExtra("item", item.colorRgb))
                activity?.finish()
            } else {
                if (editable) {
                    val activity = activity ?: return

                    IconPopupMenu(activity, v).apply {
                        setTitleResIds(*arrayOf(
                            R.id.edit_name to
                                    if (item.name.isNullOrEmpty()) R.string.add_name else R.string.edit_name,
                            R.id.edit to R.string.edit,
                            R.id.delete to R.string.remove
                        ))

                        itemIds = intArrayOf(R.id.copy, R.id.edit_name, R.id.delete)

                        inflate(R.menu.brand_kit_color)

                        // The copy entry shows the hex code itself as its title.
                        menu.findItem(R.id.copy).title = item.colorHex

                        setOnMenuItemClickListener { menuItem ->
                            when (menuItem.itemId) {
                                R.id.copy -> activity.copyToClipboard(
                                    item.colorHex,

                                    R.string.color_copied_to_clipboard,
                                    R.string.error
                                )

                                R.id.edit_name -> showEditTextDialog(
                                    R.string.edit_name,
                                    R.string.name,
                                    inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                ) { name ->
                                    item.update { this.name = name }
                                    // null closes the dialog without an error.
                                    null
                                }

                                R.id.edit -> {
                                    editingColor = item
                                    startColorPicker(item.colorRgb)
                                }

                                R.id.delete -> remove(item)
                                else -> return@setOnMenuItemClickListener false
                            }

                            true
                        }

                        show()
                    }
                } else if (longClick) {
                    activity?.copyToClipboard(
                        item.colorHex,

                        R.string.color_copied_to_clipboard,
                        R.string.error
                    )
                } else {
                    // The name is shown when non-empty, otherwise the hex code.
                    toastMessage(item.name?.takeIf { it.isNotEmpty() } ?: item.colorRgb.toHexString())
                }
            }
        }
    }

    override fun onItemLongClick(v: View, position: Int) {
        onItemClick(v, position, true)
    }

    override fun selectElement(item: BrandKitColor) {
        if (checkBrandKitAccess(true)) {
            // Only editors and placeholder setup close the screen. The selection event is posted
            // in every case.
            if (brandKitContext.isEditor || brandKitContext.isPlaceholderSetup)
                dismiss()

            Event("cmdBrandKitElementSelected", data = item, extra = brandKitContext).post(0L)
        }
    }

    inner class CircleViewHolder(view: View) : BaseItemHolder(view, true) {
        val circle: CardView = view.findViewById(R.id.cvCircle)

        override fun bindItem(position: Int, item: BrandKitColor) {
            circle.setCardBackgroundColor(item.colorRgb)
        }
    }

    inner class PaletteViewHolder(view: View) : SectionViewHolder(view) {
        val addButton: View = view.findViewById(R.id.bAdd)

        init {
            setOnPositionClickListener(addButton) { position ->
                if (checkBrandKitAccess() && isSignInFlowStarted) {
                    editingColor = null
                    // The picked color goes into the palette of the section whose button was
                    // clicked.
                    currentPalette = items[position].getPaletteForColor()

                    startColorPicker()
                }
            }

            // The button stays hidden until bindItem decides.
            addButton.visibility = View.INVISIBLE
        }

        override fun bindItem(position: Int, item: BrandKitColor) {
            super.bindItem(position, item)

            val palette = item.getPaletteForColor()

            if (palette != null) {
                brandKit.colorList.button.addToPalette.set(addButton, palette.name)
            } else {
                brandKit.colorList.button.add.set(addButton)
            }

            // A palette holds at most 6 colors
            addButton.visibility = if (editable && palette != null && palette.colors.size < 6)
                View.VISIBLE
            else
                View.INVISIBLE
        }
    }

    inner class AddPaletteViewHolder(view: View) : AbstractItemHolder(view) {
        init {
            val button = view.findViewById<View>(R.id.bAddPalette)

            brandKit.colorList.button.addPalette.set(button)

            button.setOnClickListener {
                addPalette()
            }
        }
    }

    fun addPalette(): AlertDialog? = showEditTextDialog(
        R.string.add_new_palette,
        R.string.name,
        inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
    ) { name ->
        if (name.isNotEmpty()) {
            // The palettes list is kept newest first. The new order is one above the first
            // palette's order, for example 4 → 5. The first palette ever created becomes the
            // default.
            val new = BrandKitPalette()

            if (brandKitContext.brandKitPalettes != null)
                new.order = (brandKitContext.brandKitPalettes!!.firstOrNull()?.order ?: 0) + 1
            else
                new.isDefault = true

            new.name = name
            showProgress()
            Analytics.logEvent("Add library palette")

            FirestarterK<JSONObject>(
                activity,
                BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany),
                new.toJson().jsonToRequestBody(),
                brandKitContext.apiBase()
            ) { response ->
                val json = response.result

                if (json != null) {
                    val palette = BrandKitPalette(json)
                    brandKitContext.brandKitPalettes?.add(0, palette)

                    val section = createSpecialItem("SECTION")
                    section.name = name
                    section.paletteId = palette.paletteId

                    // The new section goes before the first existing section, mirroring add(0) on
                    // the palettes list. With no sections it goes to the end.
                    val firstSectionIndex = items.indexOfFirst { it.type == "SECTION" }
                    add(if (firstSectionIndex < 0) items.size else firstSectionIndex, section)
                    scrollToAdapterPosition(toAdapterPosition(items.indexOf(section)))

                    editingColor = null
                    currentPalette = palette
                    // The picker opens at once, so the first color lands in the new palette.
                    startColorPicker()
                } else {
                    showError(true)
                }

                hideProgress()
            }

            // null accepts the dialog input; a string resource rejects it and is shown as the
            // error.
            null
        } else {
            R.string.must_not_be_empty
        }
    }

    /**
     * A palette id of 0 or below can't be scrolled to, so it is dropped. Otherwise the target is
     * only resolved once the items contain palette rows, and is kept until then.
     */
    override fun setCachedItems(items: Collection<BrandKitColor>) {
        palette?.let { palette ->
            if (palette.paletteId <= 0L)
                this.palette = null
            else if (items != null && items.any { it.paletteId > 0L }) {
                val colorIndex = items.indexOfFirst {
                    it.paletteId == palette.paletteId && it.type != "SECTION"
                }

                setScrollPosition(toAdapterPosition(colorIndex))
                this.palette = null
            }
        }

        super.setCachedItems(items)

        // Pending work needs the palette data, which only fetchItems(false) loads.
        if (pendingAddPalette || pendingColorAdd != null || palette != null)
            refresh()
    }

    override fun insertItems(position: Int, items: Collection<BrandKitColor>) {
        addItems(position, items, false)
    }

    /**
     * Rows are laid out in this order: loose colors, then for each palette one section row
     * followed by its colors. For example, with the first palette section at 7, editable, and two
     * earlier palettes holding 3 and 6 colors, the index is 7 + 1 + (3 + 1) + (6 + 1) = 19.
     */
    override fun addItem(item: BrandKitColor) {
        var index: Int

        if (item.paletteId > 0L) {
            index = items.indexOfFirst { it.type == "SECTION" && it.paletteId > 0L }

            if (index < 0)
                index = items.size
            else if (editable && item.type != "SECTION")
                index++

            val palette = item.getPaletteForColor()!!
            val palettes = brandKitContext.brandKitPalettes!!
            val palettesBefore = palettes.subList(0, brandKitContext.brandKitPalettes!!.indexOf(palette))

            // Skip the colors and the section of every palette above this one
            for (previous in palettesBefore)
                index += previous.colors.size + 1

            // Only COLOR rows join palette.colors, at the front, which matches their position
            // right after the section.
            if (item.type.equals(BrandKitAssetType.COLOR.name, ignoreCase = true))
                palette.colors.add(0, item)

            // Reaching 6 colors rebinds the section row just above, so its add button hides.
            if (palette.colors.size == 6)
                refreshItem(index - 1)

            Event("cmdBrandKitPaletteUpdated", palette).post(0L)
        } else {
            // Loose colors always go first, both in the cached list and at adapter position 0.
            brandKitContext.brandKitItems?.add(0, item)

            if (brandKitContext.brandKitItems?.size == 6)
                refreshItem(0)

            Event("cmdBrandKitPaletteUpdated", brandKitContext.palette).post(0L)
            index = 0
        }

        insertItem(index, item, false)
    }

    override fun removeSection(section: BrandKitColor) {
        Analytics.logEvent("Remove library palette")

        val palette = section.getPaletteForColor()!!

        FirestarterK<Any>(
            activity,
            "${BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany)}/${palette.assetId}",
            baseUrl = brandKitContext.apiBase(),
            method = MethodType.DELETE
        ) { response ->
            if (response.status == 204) {
                brandKitContext.brandKitPalettes!!.remove(palette)
                removeAll { it.paletteId == palette.paletteId }

                Event("cmdBrandKitPaletteUpdated", data = palette, flag = true).post(0L)
            } else {
                showError(true)
            }

            hideProgress()
        }
    }

    override fun onItemNameChanged(item: BrandKitColor, viewHolder: ElementViewHolder?, name: String?) {
        Analytics.logEvent("Update library palette")

        val palette = item.getPaletteForColor()!!

        // A clone is sent, so the live palette is renamed only after the server accepts.
        val copy = palette.clone()
        copy.name = name
        val body = copy.toJson().jsonToRequestBody()

        FirestarterK<Any>(
            activity,
            "${BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany)}/${palette.assetId}",
            body,
            brandKitContext.apiBase(),
            method = MethodType.PATCH
        ) { response ->
            if (response.result != null) {
                item.name = name
                palette.name = name
                replaceItemWhere(item) { it.assetId == item.assetId }

                Event("cmdBrandKitPaletteUpdated", palette).post(0L)
            } else {
                showError(true)
            }

            // The section becomes editable again on success and failure alike.
            viewHolder?.enableEditing(true)
            hideProgress()
        }
    }

    /**
     * Ids of 0 or below mean a loose color with no palette.
     */
    fun BrandKitColor.getPaletteForColor(): BrandKitPalette? =
        if (paletteId > 0L) brandKitContext.brandKitPalettes?.firstOrNull { it.paletteId == paletteId } else null

    /** The palettes as rows: each palette's section row, then its colours; empty palettes only while editable. */
    fun List<BrandKitPalette>.flattenBrandKitPalettes(editable: Boolean): List<BrandKitColor> =
        filter { editable || it.colors.isNotEmpty() }.flatMap { palette ->
            listOf(createSpecialItem("SECTION").apply {
                name = palette.name
                paletteId = palette.paletteId
            }) + palette.colors
        }

    override fun remove(item: BrandKitColor): BrandKitColor? {
        val palette = item.getPaletteForColor()

        val list = palette?.colors ?: brandKitContext.brandKitItems

        // Dropping below 6 colors brings back the add button of the section
        val belowLimit = if (list != null) {
            // If no entry matches, removeAt(-1) throws. That is only logged, and the row is still
            // removed from the adapter below.
            try {
                val indexToRemove = list.indexOfFirst { it.assetId == item.assetId }
                list.removeAt(indexToRemove)
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
            // Exactly 5 after removal means the list was at the 6 limit, so the section needs
            // rebinding.
            list.size == 5
        } else false

        if (palette == null && belowLimit)
            refreshItem(0)
        else if (palette != null && belowLimit) {
            val position = items.indexOfFirst { it.type == "SECTION" && it.paletteId == palette.paletteId }
            if (position > -1)
                refreshItem(position)
            else
                scrollToBottom()
        }

        Event("cmdBrandKitPaletteUpdated", palette ?: brandKitContext.palette).post(0L)

        return removeItem(item, false)
    }

    override fun set(index: Int, item: BrandKitColor): BrandKitColor {
        val palette = item.getPaletteForColor()

        val list = palette?.colors ?: brandKitContext.brandKitItems

        // An unmatched assetId makes the index -1, so the assignment throws. That is only logged,
        // and the adapter row is still edited.
        if (list != null) try {
            val indexToReplace = list.indexOfFirst { it.assetId == item.assetId }
            list[indexToReplace] = item
        } catch (e: Throwable) {
            logThrowable(6, e)
        }

        Event("cmdBrandKitPaletteUpdated", palette ?: brandKitContext.palette).post(0L)

        return replaceItem(index, item, false)
    }

    fun updateOrAddColor(colorCode: Int) {
        // The picker returns the color as RGB, and it is stored through colorToBgr. The
        // BrandKitColor setters take the converted value.
        val colorCodeBgr = colorCode.colorToBgr()

        // editingColor is non-null only after the Edit menu entry. Every other path clears it
        // first, so those paths add a new color to currentPalette, or as a loose color when
        // currentPalette is null.
        if (editingColor != null) {
            editingColor!!.update {
                setColor(colorCodeBgr)
            }
        } else {
            val new = BrandKitColor(BrandKitAssetType.COLOR.toString())
            new.create(currentPalette?.colors ?: cachedItems(), {
                it.paletteId = currentPalette?.paletteId ?: 0L
            }) {
                paletteId = currentPalette?.paletteId ?: 0L
                setColor(colorCodeBgr)
            }
        }
    }

    /**
     * By default the picker starts from the "item" argument.
     */
    fun startColorPicker(color: Int = itemId) {
        startActivityForResult(
            activity?.intentFor<ColorPickerActivity>(
                "argShowBrandKitAndAddToRecent" to false,
                "item" to color,
                "argDisableNoColorOption" to true,
                "argBrandKitContext" to (if (brandKitContext.isCompany) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
            ),
            9103
        )
    }

    override fun launchAddFlow(type: String, elementType: BrandKitAssetType?) {
        if (checkBrandKitAccess()) {
            editingColor = null
            // This always adds a loose color, outside any palette.
            currentPalette = null
            startColorPicker(itemId)
        }
    }
}
