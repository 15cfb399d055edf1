package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.listeners.DispatchingClickListener
import app.listeners2.ActionClickListener
import app.listeners2.PaletteMenuClickListener
import app.model.BrandKitColor
import app.model.BrandKitItem
import app.model.MediaAsset
import app.model.TextAsset
import app.core.toolbarActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.brandKitItems
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.model.brandKitTextsById
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.colorToBgr
import com.dorderio.app.utilities.createIntent
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfter
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.showEditTextDialogForFragment
import com.dorderio.core.util.withArgs
import com.dorderio.invitations.R
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Brand kit elements whose list, where the brand kit context shows placeholders, starts with rows
 * for the brand kit's sections: the placeholder contents of [placeholderKeys] (the primary logo,
 * ...), the user's detail fields, the colour palettes and the logos or icons. A subclass puts a
 * section in its list by giving that row one of the VIEW_TYPE_ view types; each section loads what
 * it shows and sends its changes to the brand kit.
 */
abstract class BrandKitElementsWithPlaceholders<T : BrandKitItem> : BrandKitElements<T>() {

    /** Key of the placeholder whose content was last picked. */
    var selectedKey: String? = null

    /** Key of the detail field last tapped. */
    var lastFieldKey: String? = null

    /** In the editor while a text is edited: a field's value then replaces that text. */
    var editingText = false

    /** Name of the colour that the colour picker adds to a palette (request 9103). */
    @JvmField
    var editingName: String? = null

    /** The sections shown, so that contents and loading states reach them. */
    private val sections = LinkedHashSet<PlaceholdersViewHolder<*>>()

    @Suppress("UNCHECKED_CAST")
    private val placeholders get() = this as BrandKitElementsWithPlaceholders<BrandKitItem>

    /** The placeholder keys that the placeholders section shows: those of this list's asset type. */
    open val placeholderKeys: List<String>
        get() = when (assetType) {
            BrandKitAssetType.FONT -> listOf("font_primary", "font_secondary", "font_tertiary", "font_quaternary")
            BrandKitAssetType.COLOR -> listOf("colour_primary", "colour_secondary", "colour_tertiary", "colour_quaternary", "colour_black", "colour_white")
            BrandKitAssetType.LOGO -> listOf("logo_primary_colour", "logo_secondary_colour", "logo_black_colour", "logo_white_colour")
            BrandKitAssetType.ICON -> listOf("logo_icon_primary_colour", "logo_icon_secondary_colour", "logo_icon_black_colour", "logo_icon_white_colour")
            else -> emptyList()
        }

    /** The flow that an upload to this list goes through; null when the list takes no uploads. */
    val uploadTarget: com.dorderio.app.activity.MediaPickingFlow?
        get() = pickingFlows().firstOrNull()

    /**
     * The more button of the empty row (a tap on the row adds a text): the brand fields, that the
     * texts' fields section lists once filled, are offered to fill one, on the fields screen.
     */
    fun showPlaceholderMenu(anchor: View) {
        toolbarActivity?.showFragment(Screen.BRAND_KIT_FIELDS.create().withArgs("argBrandKitContext" to brandKitContext.ordinal, "argAddFlow" to true))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editingText = arguments?.getBoolean("argEditorReplaceText") == true
        selectedKey = savedInstanceState?.getString("argPlaceholderKey") ?: selectedKey
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("argPlaceholderKey", selectedKey)
    }

    override fun onDestroyView() {
        sections.clear()
        super.onDestroyView()
    }

    /** In the logo and icon lists, 20 to 22 are the add rows (logo, icon, both; see BrandKitIcons), not sections. */
    private fun isAddRow(viewType: Int) = (assetType == BrandKitAssetType.LOGO || assetType == BrandKitAssetType.ICON) && viewType in VIEW_TYPE_PLACEHOLDERS..VIEW_TYPE_PALETTES

    override fun layoutFor(viewType: Int): Int =
        if (isAddRow(viewType)) R.layout.item_brand_kit_image_add
        else if (viewType in VIEW_TYPE_PLACEHOLDERS..VIEW_TYPE_TEXT_FIELDS) R.layout.item_brand_kit_placeholders else super.layoutFor(viewType)

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = if (isAddRow(viewType)) AddViewHolder(v, getString(R.string.add_new)) else when (viewType) {
        VIEW_TYPE_PLACEHOLDERS -> PlaceholdersViewHolder<BrandKitItem>(v)
        VIEW_TYPE_COLLAPSE -> PlaceholdersViewHolder<BrandKitItem>(v).apply { setExpanded(false) }
        VIEW_TYPE_FIELDS, VIEW_TYPE_TEXT_FIELDS -> FieldsViewHolder(v)
        VIEW_TYPE_PALETTES -> PalettesViewHolder(v)
        VIEW_TYPE_LOGOS -> LogosOrIconsViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    fun matchesCurrentQuery(text: String) = text.contains(searchQuery, ignoreCase = true)

    /** Also hides the progress of every section. */
    override fun clearLoading() {
        super.clearLoading()
        showProgress(false)
        sections.forEach { it.setLoading(false) }
    }

    /** Tells that the brand kit could not be reached; [error] keeps the message up until dismissed. */
    fun showLoadError(error: Boolean = false) {
        showError(error)
    }

    /** A change of a section failed. */
    fun setLoadFailed() = showLoadError(false)

    /** Shows [content] in the placeholders sections, under its key. */
    fun insertContent(content: BrandKitContent) {
        sections.filter { it.javaClass == PlaceholdersViewHolder::class.java }.forEach { section ->
            @Suppress("UNCHECKED_CAST")
            (section as PlaceholdersViewHolder<BrandKitItem>).itemViews[content.contentKey]?.let { section.updateItemView(it, content.contentKey, content.asset) }
        }
    }

    /** Makes [asset] the content of the placeholder [key], creating that content if there is none. */
    fun updateAsset(asset: BrandKitItem, key: String) = replaceAsset(asset, key, null)

    /** As [updateAsset]; [andDo] runs once the content points at [asset] (and then clears the loading). */
    fun replaceAsset(asset: BrandKitItem, placeholderKey: String, andDo: (() -> Unit)?) {
        val existing = brandKitContext.findContent(placeholderKey)
        val endpoint = BrandKitAssetType.CONTENT.buildEndpoint(brandKitContext.isCompany)
        if (existing != null) {
            val clone = existing.clone().apply {
                setAsset(null)
                libraryResourceId = asset.assetId
                assetType = BrandKitAssetType.parseType(asset.type)
            }
            FirestarterK<JSONObject?>(activity, "$endpoint/${existing.assetId}", jsonToRequestBody(clone.toJson()), brandKitContext.endpoint,
                method = MethodType.PATCH, callback = UpdateCallback(existing, asset, clone, placeholders, andDo))
        } else {
            val content = BrandKitContent().apply {
                contentKey = placeholderKey
                libraryResourceId = asset.assetId
                assetType = BrandKitAssetType.parseType(asset.type)
                setAsset(asset)
            }
            FirestarterK<JSONObject?>(activity, endpoint, jsonToRequestBody(content.toJson()), brandKitContext.endpoint,
                callback = AddContentCallback(content, placeholders, andDo))
        }
    }

    /**
     * Sets the colour [color] (RGB) as the content of the placeholder [key]: the colour it shows
     * changes, or a brand kit colour is made for it. The contents and colours are loaded first.
     */
    fun setPlaceholderColor(key: String, color: Int) {
        val error = Ref.BooleanRef()
        val contentLoaded = Ref.BooleanRef()
        val colorsLoaded = Ref.BooleanRef()
        showProgress(true)
        brandKitContext.fetchAssets(BrandKitAssetType.CONTENT, activity, callback = OnContentLoaded(error, contentLoaded, colorsLoaded, placeholders, key, color))
        brandKitContext.fetchAssets(BrandKitAssetType.COLOR, activity, callback = OnColorsLoaded(error, colorsLoaded, contentLoaded, placeholders, key, color))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null)
            return
        val color = data.getIntExtra("item", 0)
        when (requestCode) {
            REQUEST_PALETTE_COLOR -> sections.filterIsInstance<PalettesViewHolder>().lastOrNull { it.editingPalette != null }?.onColorPicked(color)
            REQUEST_PLACEHOLDER_COLOR -> selectedKey?.let { setPlaceholderColor(it, color) }
        }
    }

    /**
     * A section of the brand kit: its title, a progress view and its rows, which can be collapsed.
     * As such it shows the contents of the [placeholderKeys], one row each, that tapping changes.
     */
    open inner class PlaceholdersViewHolder<I : BrandKitItem>(v: View) : RecyclerListFragment2<T>.AbstractItemHolder(v) {
        val titleView: TextView = v.findViewById(R.id.tvTitle)
        val progressView: View = v.findViewById(R.id.progressBar)
        val container: ViewGroup = v.findViewById(R.id.llContent)
        private val collapseButton: ImageView = v.findViewById(R.id.bCollapse)

        /** Whether the progress is meant to show; clearing it hides the progress view. */
        var progressShown = false
            set(value) {
                field = value
                if (!value) progressView.visibility = View.GONE
            }

        /** The row of each placeholder key. */
        val itemViews = LinkedHashMap<String, ViewGroup>()

        private var items: Map<String, I> = emptyMap()

        @Suppress("UNCHECKED_CAST")
        private val self get() = this as BrandKitElementsWithPlaceholders<BrandKitItem>.PlaceholdersViewHolder<BrandKitItem>

        init {
            sections += this
            collapseButton.setOnClickListener { setExpanded(container.visibility != View.VISIBLE) }
        }

        open val titleRes: Int get() = R.string.brand_kit

        /** A section row holds no item: the list binds it here. */
        override fun onItemSelected(position: Int) {
            titleView.setText(titleRes)
            load()
        }

        /** Lays out the rows and loads what they show. */
        open fun load() {
            container.removeAllViews()
            itemViews.clear()
            for (key in placeholderKeys) {
                val row = container.inflateLayout(R.layout.item_brand_kit_placeholder) as ViewGroup
                row.findViewById<TextView>(R.id.tvName).text = key.replace('_', ' ').replaceFirstChar { it.uppercase() }
                row.setOnClickListener(PlaceholdersClickListener(this@BrandKitElementsWithPlaceholders, this, key, 0))
                row.setOnLongClickListener(PlaceholderLongClickListener(this@BrandKitElementsWithPlaceholders, this, key))
                container.addView(row)
                itemViews[key] = row
            }
            setLoading(true, true)
            BrandKitContent.getAssets<BrandKitItem>(placeholderKeys, activity, brandKitContext, callback = PlaceholdersUpdateCallback(self, placeholders))
        }

        /** Shows [item] in the row of [key]; returns the content of that key, if any. */
        fun updateItemView(itemView: ViewGroup, key: String, item: BrandKitItem?): BrandKitContent? {
            val image = itemView.findViewById<ImageView>(R.id.ivImage)
            if (item is BrandKitColor) {
                image.setImageDrawable(null)
                image.setBackgroundColor(item.colorRgb)
            } else
                loadPath(item?.thumbUrl).into(image)
            return brandKitContext.findContent(key)
        }

        fun setItems(items: Map<String, I>) {
            this.items = items
            progressShown = false
        }

        /** Shows the progress ([delayed]: only if the work takes a while) or hides it. */
        fun setLoading(loading: Boolean, delayed: Boolean = false) {
            progressShown = loading
            if (loading) {
                if (delayed)
                    runAfter(PROGRESS_DELAY, ShowProgressAction(this, this@BrandKitElementsWithPlaceholders))
                else
                    progressView.visibility = View.VISIBLE
            }
        }

        fun setExpanded(expanded: Boolean) {
            container.visibility = if (expanded) View.VISIBLE else View.GONE
            collapseButton.setImageResource(if (expanded) R.drawable.ic_expand_less_24dp else R.drawable.ic_expand_more_24dp)
        }

        /** The options of a placeholder that has content: view, download, change. */
        fun showItemOptions(itemView: ViewGroup, key: String, content: BrandKitContent) {
            val activity = activity ?: return
            val item = content.asset ?: return
            app.menu.IconPopupMenu(activity, itemView, android.view.Gravity.END).apply {
                setTitleResIds(R.id.view to R.string.view, R.id.download to R.string.download, R.id.edit to R.string.edit)
                inflate(R.menu.brand_kit_element)
                menu.removeItem(R.id.delete)
                menu.removeItem(R.id.edit_name)
                menu.add(0, R.id.edit, 0, R.string.edit)
                menu.removeItem(R.id.remove_background)
                setOnMenuItemClickListener(app.listeners2.PlaceholderMenuListener(this@BrandKitElementsWithPlaceholders, item, this@PlaceholdersViewHolder, itemView, key))
                show()
            }
        }

        /** Picks the content of the placeholder [key]: a colour, or an element of this list. */
        fun showItemPicker(itemView: ViewGroup, key: String, content: BrandKitContent?) {
            selectedKey = key
            if (key.startsWith("colour_"))
                startActivityForResult(createIntent(itemView.context, ColorPickerActivity::class.java,
                    "argShowBrandKitAndAddToRecent" to false,
                    "item" to ((content?.asset as? BrandKitColor)?.colorRgb ?: 0),
                    "argDisableNoColorOption" to true,
                    "argBrandKitContext" to brandKitContext.ordinal), REQUEST_PLACEHOLDER_COLOR)
            else
                launchAddFlow(key, assetType)
        }

        fun editItem(v: ViewGroup, key: String, item: BrandKitItem) = showItemPicker(v, key, brandKitContext.findContent(key))
    }

    /** The user's detail fields (name, phone, address, ...) with their values; tapping one uses or edits it. */
    inner class FieldsViewHolder(v: View) : PlaceholdersViewHolder<TextAsset>(v) {
        /** The row of each field shown, null for a row left empty. */
        @JvmField
        val fieldViews = LinkedHashMap<ViewGroup, BrandKitField?>()

        /** Cleared while a long press edits a field, so that no tap uses it meanwhile. */
        private var tapsEnabled = true

        @Suppress("UNCHECKED_CAST")
        private val self get() = this as BrandKitElementsWithPlaceholders<BrandKitItem>.FieldsViewHolder

        override val titleRes: Int get() = R.string.brand_kit_details

        override fun load() {
            container.removeAllViews()
            fieldViews.clear()
            for (field in BrandKitField.values().filter { it.parent == null }) {
                val row = container.inflateLayout(R.layout.item_brand_kit_field) as ViewGroup
                row.setOnClickListener(DispatchingClickListener(this, this@BrandKitElementsWithPlaceholders, 7))
                row.setOnLongClickListener(FieldsLongClickListener(this, this@BrandKitElementsWithPlaceholders))
                container.addView(row)
                fieldViews[row] = null
                bindField(row, null)
            }
            setLoading(true, true)
            BrandKitContent.getAssets<TextAsset>(BrandKitField.values().map { it.key }.filter { it.isNotEmpty() }, activity, brandKitContext,
                callback = FieldsUpdateCallback(self, placeholders))
        }

        /** Shows [field] and its value in [group]; no field hides the row. */
        fun bindField(group: ViewGroup, field: BrandKitField?) {
            group.visibility = if (field != null) View.VISIBLE else View.GONE
            if (field == null) return
            group.findViewById<TextView>(R.id.tvTitle).text = field.title
            group.findViewById<TextView>(R.id.tvContent).text = Cache.getUserDetails()?.let { field.getValue(it) }
        }

        /** Runs [callback] with the user's details, fetching them first when they are not cached. */
        fun withUserDetails(showErrorOnlyIfVisible: Boolean = false, callback: (Map<String, List<String>>) -> Unit) {
            val cached = Cache.getUserDetails()
            if (cached != null)
                return callback(cached.mapValues { it.value.toList() })
            progressShown = true
            runAfter(PROGRESS_DELAY, ProgressShownCheck(self, placeholders))
            activity?.fetchUserDetails(onFailure = UserDetailsFailureHandler(self, showErrorOnlyIfVisible, placeholders),
                callback = { result, details -> UserDetailsSuccessHandler(callback, self)(result, details?.mapValues { it.value.toList() }) })
        }

        fun onFieldClick(v: View) {
            val field = fieldViews[v] ?: return
            if (tapsEnabled)
                withUserDetails(false, FieldClickHandler(placeholders, self, field, v))
        }

        /** Taps are ignored while not [editable]; [andDo] runs meanwhile (the long-press edit). */
        fun setEditable(editable: Boolean, andDo: () -> Unit) {
            tapsEnabled = editable
            andDo()
            tapsEnabled = true
        }
    }

    /** The brand kit's colour palettes and its loose colours, with their names and colours to edit. */
    inner class PalettesViewHolder(v: View) : PlaceholdersViewHolder<BrandKitColor>(v) {
        /** The palette and the colour that the colour picker's result goes to (no colour: a new one). */
        @JvmField
        var editingPalette: BrandKitPalette? = null

        @JvmField
        var editingColor: BrandKitColor? = null

        val owner get() = placeholders

        /** Set once a palette was made here: its controls show even where the list is not editable. */
        private var editing = false

        @Suppress("UNCHECKED_CAST")
        private val self get() = this as BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder

        /** Where the colours of the palettes are changed. */
        val paletteEndpoint get() = BrandKitAssetType.COLOR.buildEndpoint(brandKitContext.isCompany)

        override val titleRes: Int get() = R.string.brand_kit_colors

        override fun load() {
            setLoading(true, true)
            val error = Ref.BooleanRef()
            val colorsLoaded = Ref.BooleanRef()
            val palettesLoaded = Ref.BooleanRef()
            brandKitContext.fetchAssets(BrandKitAssetType.COLOR, activity, callback = ColorLoadedCallback(error, colorsLoaded, palettesLoaded, self, owner))
            brandKitContext.fetchAssets(BrandKitAssetType.PALETTE, activity, callback = PaletteLoadedCallback(error, palettesLoaded, colorsLoaded, self, owner))
        }

        /** Shows the palettes and the loose colours, and a button that adds a palette. */
        fun refreshPalettes() {
            progressShown = false
            container.removeAllViews()
            val palettes = brandKitContext.brandKitPalettes.orEmpty() + listOfNotNull(BrandKitPalette().takeIf { brandKitContext.brandKitItems != null })
            for (palette in palettes)
                container.addView(setup(palette, container.inflateLayout(R.layout.item_brand_kit_palette_row) as ViewGroup))
            container.addView(container.inflateLayout(R.layout.item_brand_kit_section_colors).apply {
                findViewById<View>(R.id.bAddPalette).setOnClickListener {
                    showEditTextDialogForFragment(R.string.add_new_palette, R.string.name, null, onSubmit = SeeAllNameCallback(owner, self))
                }
            })
        }

        private fun setup(palette: BrandKitPalette, row: ViewGroup): ViewGroup {
            val loose = palette.assetId == 0L
            val colors = if (loose) brandKitContext.brandKitItems.orEmpty() else palette.colors
            val tvName = row.findViewById<TextView>(R.id.tvName)
            val etName = row.findViewById<EditTextWithOnBack>(R.id.etName)
            val bMore = row.findViewById<ImageView>(R.id.bMore)
            val llColors = row.findViewById<ViewGroup>(R.id.llColors)
            val editMode = Ref.BooleanRef()
            val endpoint = BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany)
            tvName.text = if (loose) getString(R.string.colors) else palette.name
            val canEdit = editable || editing
            bMore.visibility = if (loose || !canEdit) View.GONE else View.VISIBLE
            bMore.setOnClickListener(PaletteMenuClickListener(editMode, owner, this, palette, etName, tvName, bMore, llColors, endpoint, brandKitContext))
            etName.onFocusChangeListener = PaletteNameFocusListener(etName, palette, this, owner, endpoint, brandKitContext)
            etName.setOnEditTextImeBackListener(PaletteNameTextListener(editMode, etName, tvName, bMore, llColors, owner))
            colors.forEachIndexed { i, color ->
                llColors.addView(llColors.inflateLayout(R.layout.item_color_palette).apply {
                    findViewById<CardView>(R.id.cvCircle).setCardBackgroundColor(color.colorRgb)
                    setOnClickListener(ActionClickListener(color, owner, this@PalettesViewHolder, palette, i, 0))
                })
            }
            // A palette holds at most 6 colours
            row.findViewById<View>(R.id.bAdd).apply {
                visibility = if (canEdit && (loose || colors.size < 6)) View.VISIBLE else View.GONE
                setOnClickListener(ActionClickListener(null, owner, this@PalettesViewHolder, palette, colors.size, 0))
            }
            return row
        }

        /** Reloads the palettes after a change. */
        fun reload() {
            setLoading(false)
            refreshPalettes()
        }

        fun setEditing(editing: Boolean) {
            this.editing = editing
            refreshPalettes()
        }

        /** The colour picker gave [color] (RGB): it replaces [editingColor], or is added to [editingPalette]. */
        fun onColorPicked(color: Int) {
            val edited = editingColor
            // The loose colours stand in a palette of their own, which the server does not know
            val palette = editingPalette?.takeIf { it.assetId != 0L }
            setLoading(true)
            if (edited != null) {
                val clone = edited.clone().apply { setColor(colorToBgr(color)) }
                FirestarterK<Any>(activity, "$paletteEndpoint/${edited.assetId}", jsonToRequestBody(clone.toJson()), brandKitContext.endpoint,
                    method = MethodType.PATCH, callback = PaletteUpdateCallback(edited, clone, self, owner))
            } else {
                val new = BrandKitColor(BrandKitAssetType.COLOR.toString()).apply {
                    name = editingName
                    paletteId = palette?.paletteId ?: 0L
                    setColor(colorToBgr(color))
                }
                FirestarterK<Any>(activity, paletteEndpoint, jsonToRequestBody(new.toJson()), brandKitContext.endpoint,
                    callback = AddPaletteCallback(palette, owner, self))
            }
        }
    }

    /** The brand kit's logos, or its icons, each a thumbnail. */
    inner class LogosOrIconsViewHolder(v: View) : PlaceholdersViewHolder<MediaAsset>(v) {
        override val titleRes: Int get() = R.string.logos

        override fun load() {
            setLoading(true, true)
            val error = Ref.BooleanRef()
            val foldersLoaded = Ref.BooleanRef()
            val logosLoaded = Ref.BooleanRef()
            val assets = LinkedHashMap<String, Any?>()
            val type = if (assetType == BrandKitAssetType.ICON) BrandKitAssetType.ICON else BrandKitAssetType.LOGO
            val endpoint = type.buildEndpoint(brandKitContext.isCompany)
            @Suppress("UNCHECKED_CAST")
            val holder = this as BrandKitElementsWithPlaceholders<BrandKitItem>.LogosOrIconsViewHolder
            brandKitContext.fetchAssets(BrandKitAssetType.FOLDER, activity, callback = LogoLoadCallback(error, foldersLoaded, logosLoaded, holder, assets, placeholders))
            FirestarterK<Any>(activity, "$endpoint?limit=$LOGOS_LIMIT", null, brandKitContext.endpoint,
                callback = LogoAssetsLoadedCallback(endpoint, error, logosLoaded, placeholders, LOGOS_LIMIT, foldersLoaded, holder, assets))
        }

        /** Once the folders and the logos are in: shows the logos, or the error. */
        fun checkLoaded(foldersLoaded: Ref.BooleanRef, logosLoaded: Ref.BooleanRef, assets: Map<*, *>, error: Ref.BooleanRef, placeholders: BrandKitElementsWithPlaceholders<*>) {
            if (!foldersLoaded.element || !logosLoaded.element)
                return
            progressShown = false
            if (error.element) {
                placeholders.showLoadError()
                return
            }
            container.removeAllViews()
            // LogoAssetsLoadedCallback keeps the fetched logos in the context's cache, folder 0
            for (logo in brandKitContext.brandKitTextsById[0L].orEmpty())
                container.addView(container.inflateLayout(R.layout.item_brand_kit_placeholder).apply {
                    findViewById<TextView>(R.id.tvName).text = logo.name
                    loadPath(logo.thumbUrl).into(findViewById<ImageView>(R.id.ivImage))
                })
        }
    }

    companion object {
        /** View types of the section rows. */
        const val VIEW_TYPE_PLACEHOLDERS = 20
        const val VIEW_TYPE_FIELDS = 21
        const val VIEW_TYPE_PALETTES = 22
        const val VIEW_TYPE_LOGOS = 23

        /** View type of a section shown collapsed to its title. */
        const val VIEW_TYPE_COLLAPSE = 24

        /** View type of the detail fields above the brand kit's texts. */
        const val VIEW_TYPE_TEXT_FIELDS = 25

        const val REQUEST_PALETTE_COLOR = 9103
        const val REQUEST_PLACEHOLDER_COLOR = 9104
        private const val PROGRESS_DELAY = 500L
        private const val LOGOS_LIMIT = 20

        /**
         * Once the contents and the colours are loaded: the colour [color] (RGB) becomes the
         * content of [key], changing the colour that the key shows, or else pointing the key at a
         * brand kit colour of that code, made when there is none.
         */
        @JvmStatic
        fun checkLoadingCompletion(
            contentLoaded: Ref.BooleanRef, colorsLoaded: Ref.BooleanRef, error: Ref.BooleanRef,
            placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>, key: String, color: Int
        ) {
            if (!contentLoaded.element || !colorsLoaded.element)
                return
            if (error.element) {
                placeholders.clearLoading()
                placeholders.showLoadError(true)
                return
            }
            val context = placeholders.brandKitContext
            val bgr = colorToBgr(color)
            val current = context.findContent(key)?.resolveAsset<BrandKitItem>(context) as? BrandKitColor
            val endpoint = BrandKitAssetType.COLOR.buildEndpoint(context.isCompany)
            when {
                current != null -> {
                    val clone = current.clone().apply { setColor(bgr) }
                    @Suppress("UNCHECKED_CAST")
                    FirestarterK<JSONObject?>(placeholders.activity, "$endpoint/${current.assetId}", jsonToRequestBody(clone.toJson()), context.endpoint,
                        method = MethodType.PATCH, callback = CheckCompletionCallback(current, clone, placeholders as BrandKitElementsWithPlaceholders<BrandKitColor>, key))
                }
                else -> {
                    val existing = context.brandKitItems?.firstOrNull { it.colorCode == bgr }
                    if (existing != null)
                        placeholders.updateAsset(existing, key)
                    else {
                        val new = BrandKitColor(BrandKitAssetType.COLOR.toString()).apply { setColor(bgr) }
                        FirestarterK<JSONObject>(placeholders.activity, endpoint, jsonToRequestBody(new.toJson()), context.endpoint,
                            callback = AddNewAndUpdateOrAddCallback(BrandKitAssetType.COLOR, false, placeholders, key, new))
                    }
                }
            }
        }

        /** Shows the changed [content] in the placeholders sections. */
        @JvmStatic
        fun setPlaceholderContent(placeholders: BrandKitElementsWithPlaceholders<*>, content: BrandKitContent) = placeholders.insertContent(content)

        /**
         * Shows a palette's name field for editing ([edit]) or its name again: the more button and
         * the colours are shown only outside editing.
         */
        @JvmStatic
        fun setEditMode(
            editMode: Ref.BooleanRef, etName: EditTextWithOnBack, tvName: TextView, bMore: ImageView, container: ViewGroup,
            placeholders: BrandKitElementsWithPlaceholders<*>, edit: Boolean
        ) {
            editMode.element = edit
            etName.visibility = if (edit) View.VISIBLE else View.GONE
            tvName.visibility = if (edit) View.GONE else View.VISIBLE
            bMore.visibility = if (edit) View.GONE else View.VISIBLE
            container.isEnabled = !edit
            if (edit) {
                etName.setText(tvName.text)
                etName.requestFocus()
                runAfter(PROGRESS_DELAY, ShowKeyboardOnEdit(placeholders, etName))
            } else
                etName.clearFocus()
        }
    }
}

/** Once the colours and the palettes are loaded: shows them, or the error. */
fun checkAllLoaded(
    colorsLoaded: Ref.BooleanRef, palettesLoaded: Ref.BooleanRef, error: Ref.BooleanRef,
    holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder, placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) {
    // A page left meanwhile (the other assets were chosen) shows nothing.
    if (!colorsLoaded.element || !palettesLoaded.element || !placeholders.isAdded)
        return
    if (error.element) {
        holder.setLoading(false)
        placeholders.showLoadError()
    } else
        holder.refreshPalettes()
}
