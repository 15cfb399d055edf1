/*
 * Shows brand-kit logos in a recycler list, with an optional upload footer and add cells for
 * images and SVGs. Items are parsed from JSON or built from special type strings, and they are
 * cached in brandKitContext.brandKitTextsById under folderId. ViewHolder loads each thumbnail and,
 * for a newly created logo whose link is not ready yet, keeps pinging until it can reload the
 * image. footerCount and getFooterViewType both depend on canUpload, so they must change together.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.brandKitTextsById
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.dorderio.invitations.R
import com.squareup.picasso.RequestCreator
import app.display.dpToPx
import app.core.isAlive
import app.model.LogoAsset
import org.json.JSONObject
import com.dorderio.app.utilities.createIntent

class BrandKitLogos : BrandKitElementsWithPlaceholders<LogoAsset>() {

    override val screen = Screen.BRAND_KIT_LOGOS

    override fun pickingFlows(): List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_LOGO)

    override fun placeholderFlows(): List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_LOGO)

    /**
     * Upload is offered only outside editor mode, when the context is not restricted, with an
     * empty search query, when uploads are allowed and an upload target exists.
     */
    override fun canUpload() = !brandKitContext.isEditor && !brandKitContext.isRestricted && query.isEmpty() &&
            brandKitContext.allowsUpload && uploadTarget != null

    /**
     * Headers show only with placeholders, and a non-zero base count gets one extra row: a base of
     * 2 gives 3, while 0 stays 0.
     */
    override val headerCount get() = if (brandKitContext.showsPlaceholders) super.headerCount.let { if (it > 0) it + 1 else it } else 0

    /**
     * The unchecked cast yields null when no list is cached for this folderId.
     */
    override fun cachedItems() = brandKitContext.brandKitTextsById[folderId] as MutableList<LogoAsset>?

    override fun setItems(items: List<LogoAsset>) {
        // Replaces any list already cached for the same folder.
        brandKitContext.brandKitTextsById.put(folderId, items)
    }

    /**
     * Without placeholders the generic no-results text is used instead of the base message.
     */
    @get:StringRes
    override val emptyMessageRes: Int get() = if (brandKitContext.showsPlaceholders) super.emptyMessageRes else R.string.no_results

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.LOGO

    /**
     * Gives 1 footer, or 2 when canUpload is true; the upload row is then at footer position 0.
     */
    override val footerCount: Int get() {
        var count = 1

        if (canUpload())
            count++

        return count
    }

    override fun onMediaUploaded(photo: Media, flow: MediaPickingFlow) {
        LogoAsset().create {
            // An "svg" extension gives type 2; any other extension gives type 1.
            type = if (photo.confirmedExtension == "svg") 2 else 1
            source = photo.url
        }
    }

    override fun selectElement(item: LogoAsset) = pickElement(item, MediaPickingFlow.LIBRARY_LOGO)

    override fun launchAddFlow(type: String, elementType: BrandKitAssetType?) {
        // "ADD_EXTRA" is checked for access as an SVG logo; other types use the asset type's name.
        val name = if (type == "ADD_EXTRA") "SVG Logo" else assetType.getName()
        if (checkBrandKitAccess(target = name)) {
            startActivity(activity?.let {
                createIntent(
                    it,
                    PhotoPickerActivity::class.java,
                    "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_LOGO.name,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to type
                )
            })
        }
    }

    override fun parseItem(joItem: JSONObject) = LogoAsset(joItem)

    override fun createSpecialItem(type: String) = LogoAsset(type)

    override fun copyItem(item: LogoAsset) = item.clone()

    override fun getFooterViewType(viewHolderPosition: Int): Int = when {
        // With uploads allowed, footer position 0 is type 20 under a primary header or 22
        // otherwise; every other footer row is -2, which both the layout and holder lookups pass
        // to the base class.
        canUpload() && viewHolderPosition == 0 -> if (brandKitContext.usesPrimaryHeader) 20 else 22
        else -> -2
    }

    inner class ViewHolder(v: View) : NamedElementViewHolder(v, isEditable = true) {
        val image: ImageView = v.findViewById(R.id.ivImage)
        /**
         * Converted to pixels once per holder and passed to the resize step as content padding.
         */
        val padding = dpToPx(if (brandKitContext.isEditor) 8f else 4f).toInt()

        override fun bind(position: Int, item: LogoAsset) {
            super.bind(position, item)

            // Resizing is skipped when the holder has no recycler.
            val modification: (Recycler<LogoAsset>?, RequestCreator) -> Unit = { r, c ->
                r?.let { c.resizeToRecyclerItemDefault(it, contentPadding = padding) }
            }

            whenLaidOut(position) {
                loadImageUrl(
                    url = item.thumbUrl,
                    imageView = image,
                    caller = this,
                    modification = modification,
                    fields = { _, success ->
                        if (success) {
                            // Records the loaded size and clears justCreated, so later failures no
                            // longer start pinging.
                            item.size = Size(image.drawable.intrinsicWidth, image.drawable.intrinsicHeight)
                            item.justCreated = false
                        } else if (item.justCreated) {
                            if (position == adapterPosition) {
                                pingForLinkThatIsGenerating(
                                    item.thumbUrl,
                                    this,
                                    keepPinging = { _, _ -> recycler?.fragment?.isAlive() == true && position == adapterPosition },
                                    completion = { _, generated ->
                                        item.justCreated = false
                                        if (position == adapterPosition && generated)
                                            loadImageUrl(item.thumbUrl, image, caller = this, modification = modification)
                                    }
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    override fun getLayoutRes(type: Int) = when (type) {
        -2 -> super.getLayoutRes(type)
        // Type 0 is a normal logo cell; the edit layout needs both editable and editor mode.
        0 -> when {
            editable && brandKitContext.isEditor -> R.layout.item_brand_kit_logo_edit
            else -> R.layout.item_brand_kit_logo
        }
        // Types 1 and 2 are the image and SVG add cells, each with an editor variant.
        1 -> when {
            brandKitContext.isEditor -> R.layout.item_brand_kit_image_add_edit
            else -> R.layout.item_brand_kit_image_add
        }
        2 -> when {
            brandKitContext.isEditor -> R.layout.item_brand_kit_svg_add_edit
            else -> R.layout.item_brand_kit_svg_add
        }
        else -> super.getLayoutRes(type)
    }

    /**
     * Only type 0 uses this class's ViewHolder; every other type is built by the base class.
     */
    override fun createDefaultViewHolder(v: View, type: Int): RecyclerViewHolder<LogoAsset> = when (type) {
        -2 -> super.createDefaultViewHolder(v, type)
        0 -> ViewHolder(v)
        else -> super.createDefaultViewHolder(v, type)
    }
}
