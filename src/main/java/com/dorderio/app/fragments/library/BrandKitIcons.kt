/*
 * Lists the brand kit's icon assets in a recycler, built on the shared placeholder base class.
 * Items are read from, and written back to, a per-folder map on the brand kit context keyed by
 * folderId. View types are split by value: types below -4 build the add tile, 0 builds an icon
 * card whose image loads after layout, and other types fall back to the base class. Add actions
 * first check brand kit access and then open the photo picker with the icon picking flow.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.widget.ImageView
import app.model.IconAsset
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.ViewClickDispatcher
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.brandKitFontsById
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.dorderio.invitations.R
import com.squareup.picasso.RequestCreator
import app.display.dpToPxInt
import app.core.isUsable
import com.dorderio.app.utilities.createIntent
import org.json.JSONObject

class BrandKitIcons : BrandKitElementsWithPlaceholders<IconAsset>() {

    override val screen get() = Screen.BRAND_KIT_ICONS

    private val iconFlows = listOf(MediaPickingFlow.LIBRARY_ICON)
    /**
     * Placeholders offer both the logo and icon flows, while pickingFlows offers only the icon
     * flow.
     */
    private val iconAndLogoFlows = listOf(MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON)

    override fun pickingFlows(): List<MediaPickingFlow> = iconFlows

    /**
     * Returns null when nothing is stored for folderId; setItems writes to the same map under the
     * same key.
     */
    override fun cachedItems(): MutableList<IconAsset>? = brandKitContext.brandKitFontsById.get(folderId) as MutableList<IconAsset>?

    override fun addButtonCount(): Int {
        // Example: with adding allowed, a separate logo add, and both "logo_add" and "icon_add"
        // restricted, the first part gives 2; isIconAddHidden is then false, which adds 1, so the
        // total is 3.
        return (if (canAddAssets())
            (if (brandKitContext.hasSeparateLogoAdd() && isFunctionRestricted("logo_add") && isFunctionRestricted("icon_add")) 2
            else if (isFunctionRestricted("logo_add") || isFunctionRestricted("icon_add")) 1
            else 0)
        else 0) + if (isIconAddHidden()) 0 else 1
    }

    /**
     * Holds a layout resource rather than a count: the icon empty layout only while editable with
     * no search, otherwise the generic empty layout. emptyViewType compares against this value.
     */
    override val placeholderCount: Int get() = if (editable && searchQuery.isEmpty()) R.layout.item_brand_kit_icon_empty else R.layout.item_empty

    // View types below -4 belong to the empty placeholder
    override fun createEmptyHolder(v: View, viewType: Int): AbstractItemHolder =
        if (viewType < -4) AddViewHolder(v) else super.createEmptyHolder(v, viewType)

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<IconAsset> =
        if (viewType < -4) AddViewHolder(v) else createIconViewHolder(v, viewType)

    /**
     * This is -5 with the icon empty layout and -4 otherwise. Only -5 passes the viewType < -4
     * tests above, so only that placeholder becomes an add tile.
     */
    override val emptyViewType: Int get() = -4 - if (placeholderCount == R.layout.item_brand_kit_icon_empty) 1 else 0

    /**
     * Adding is turned off in the editor, in read-only contexts and while a search query is set.
     */
    fun canAddAssets(): Boolean = !brandKitContext.isEditor && !brandKitContext.isReadOnly() && searchQuery.isEmpty()

    override fun canUpload() = canAddAssets()

    override fun copyItem(item: IconAsset) = item.clone()

    override fun setItems(items: List<IconAsset>) {
        brandKitContext.brandKitFontsById.put(folderId, items)
    }

    fun isIconAddHidden(): Boolean = !isFunctionRestricted("icon_add")

    // 20: logo add item, 21: icon add item, 22: combined add item
    fun getSpecialViewType(position: Int): Int {
        return when {
            // Example: with a separate logo add, adding allowed and both functions restricted,
            // position 0 gives 20 and position 1 gives 21. If only "icon_add" is restricted,
            // position 0 gives 21.
            brandKitContext.hasSeparateLogoAdd() && canAddAssets() && isFunctionRestricted("icon_add") && position == (if (isFunctionRestricted("logo_add")) 1 else 0) -> 21
            brandKitContext.hasSeparateLogoAdd() && canAddAssets() && isFunctionRestricted("logo_add") && position == 0 -> 20
            canAddAssets() && (isFunctionRestricted("logo_add") || isFunctionRestricted("icon_add")) && position == 0 -> 22
            else -> -2
        }
    }

    override val assetType = BrandKitAssetType.ICON

    override fun placeholderFlows(): List<MediaPickingFlow> = iconAndLogoFlows

    fun createIconViewHolder(v: View, viewType: Int): RecyclerViewHolder<IconAsset> =
        when (viewType) {
            0 -> ViewHolder(v)
            else -> super.createViewHolder(v, viewType)
        }

    /** The folders row (-2) leads the icons, as it leads the images. */
    override val footerCount: Int get() = leadingItemCount()

    override fun getLayoutRes(viewType: Int): Int =
        when (viewType) {
            // Type 0 is the icon card, and types 1 and 2 are the image and SVG add tiles. Each
            // type has an editor variant.
            0 -> if (editable && brandKitContext.isEditor) R.layout.item_brand_kit_logo_edit else R.layout.item_brand_kit_logo
            1 -> if (brandKitContext.isEditor) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
            2 -> if (brandKitContext.isEditor) R.layout.item_brand_kit_svg_add_edit else R.layout.item_brand_kit_svg_add
            else -> super.getLayoutRes(viewType)
        }

    override fun createSpecialItem(name: String) = IconAsset(name)

    override fun selectElement(element: IconAsset) {
        pickElement(element, MediaPickingFlow.LIBRARY_ICON)
    }

    override fun launchAddFlow(type: String, elementType: BrandKitAssetType?) {
        // ADD_EXTRA is access-checked as an SVG icon; any other type uses the asset type's name.
        if (checkBrandKitAccess(target = if (type == "ADD_EXTRA") "SVG Icon" else assetType.getName())) {
            // The intent is null when the fragment has no activity.
            val intent = activity?.let {
                createIntent(
                    it,
                    PhotoPickerActivity::class.java,
                    "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_ICON.name,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to type
                )
            }
            startActivity(intent)
        }
    }

    override fun parseItem(joItem: JSONObject): IconAsset = IconAsset(joItem)

    override fun onMediaUploaded(photo: Media, flow: MediaPickingFlow) {
        IconAsset().create {
            // An upload with an svg extension becomes type 2; any other extension becomes type 1.
            type = if (photo.confirmedExtension == "svg") 2 else 1
            source = photo.url
        }
    }

    inner class ViewHolder(page: View) : NamedElementViewHolder(page, true) {

        val image: ImageView = page.findViewById(R.id.ivImage)
        /**
         * This padding is passed to the thumbnail resize and is wider in the editor.
         */
        val horizontalPadding = if (brandKitContext.isEditor) 8.dpToPxInt else 4.dpToPxInt

        override fun bind(position: Int, item: IconAsset) {
            super.bind(position, item)
            whenLaidOut(position) {
                // The resize is skipped when the recycler reference is null.
                val modification: (Recycler<IconAsset>?, RequestCreator) -> Unit = { r, c -> r?.let { c.resizeToRecyclerItemDefault(it, horizontalPadding = horizontalPadding) } }
                loadImageUrl(item.thumbUrl, image, caller = this@ViewHolder, modification = modification) { _, success ->
                    if (success) {
                        // Records the drawable's intrinsic size on the item and clears
                        // justCreated, so later failures don't start pinging.
                        item.size = Size(image.drawable.intrinsicWidth, image.drawable.intrinsicHeight)
                        item.justCreated = false
                    } else if (item.justCreated && position == adapterPosition) {
                        // A freshly created thumbnail may still be generating, so wait for it and retry
                        pingForLinkThatIsGenerating(item.thumbUrl, caller = this@ViewHolder, keepPinging = { _, _ -> recycler?.fragment?.isUsable() == true && position == adapterPosition }) { _, success ->
                            item.justCreated = false
                            // The position check keeps a late result out of a holder that has
                            // since been rebound to another item.
                            if (position == adapterPosition && success)
                                loadImageUrl(item.thumbUrl, image, caller = this@ViewHolder, modification = modification)
                        }
                    }
                }
            }
        }
    }

    inner class AddViewHolder(page: View) : AbstractItemHolder(page) {
        init {
            // Every add tile dispatches click id 20 to the fragment, whichever add button it
            // stands for.
            page.setOnClickListener(ViewClickDispatcher(this@BrandKitIcons, 20))
        }
    }
}
