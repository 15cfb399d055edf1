/*
 * Shows the brand kit's images in a staggered grid of the current folder, backed by the brand kit
 * context's per-folder image cache. Each tile reserves a height from the image's stored size
 * before loading the thumbnail. Once the thumbnail arrives, the tile switches to wrap content and
 * records the real size. Newly created items whose thumbnail is missing wait for it to be
 * generated while the holder still shows them. Images are added through the photo picker, and
 * background removal calls the server and then waits for the generated file before creating a new
 * image from it.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import app.dialogs.ServerUrls
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.brandKitImagesById
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.getSizeForRecycler
import com.dorderio.app.utilities.isBackgroundRemoverAvailable
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.refreshActivityState
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import com.squareup.picasso.RequestCreator
import app.core.args
import app.core.isAlive
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import app.display.dpToPxInt
import app.display.stringOf

class BrandKitImages : BrandKitElements<BrandKitImage>() {
    companion object {
        /**
         * Argument key read in onCreate to choose the picking flow, and reused as the extra key
         * when launching the photo picker.
         */
        private const val argMediaPickingFlow = "argMediaPickingFlow"
    }

    inner class ViewHolder(itemView: View) : NamedElementViewHolder(itemView, true) {
        val imageView: ImageView = itemView.findViewById(R.id.ivImage)
        /**
         * The same padding goes to both the size computation and the Picasso resize, so the
         * reserved height matches the loaded bitmap.
         */
        val horizontalPadding = dpToPxInt(if (brandKitContext.isCompany) 8 else 4)

        override fun bind(position: Int, item: BrandKitImage) {
            super.bind(position, item)

            val x = horizontalPadding

            whenLaidOut(position) {
                with(imageView.layoutParams) {
                    val maxHeight = this@BrandKitImages.getSizeForRecycler(
                        item.size,
                        this@BrandKitImages.recyclerView,
                        horizontalPadding = x
                    ).height.toInt()

                    // A computed height of 0 falls back to WRAP_CONTENT instead of collapsing the
                    // tile to nothing.
                    height = if (maxHeight == 0)
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    else
                        maxHeight
                }

                // The staggered grid only picks up the new tile height after a layout pass.
                this@BrandKitImages.recyclerView.requestLayout()

                // Resizes the Picasso request to the recycler item width only when a recycler is
                // passed; with null the request is left as is.
                val modification: (Recycler<BrandKitImage>?, RequestCreator) -> Unit = { r, c ->
                    r?.let { c.resizeToRecyclerItemDefault(it, horizontalPadding = x) }
                }

                loadImageUrl(item.thumbUrl, imageView, caller = this@ViewHolder, modification = modification) { _, thumbExists ->
                    if (thumbExists) {
                        // The load is asynchronous and the holder may have been rebound since, so
                        // the view is touched only while it still shows this position.
                        if (position == itemPosition) {
                            imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            imageView.requestLayout()
                        }

                        // The size is written to the item even if the holder moved on, so the next
                        // bind can reserve the right height.
                        item.size = Size(
                            imageView.drawable.intrinsicWidth,
                            imageView.drawable.intrinsicHeight
                        )
                        item.justCreated = false
                    } else if (item.justCreated && position == itemPosition) {
                        // The thumbnail is still being generated, wait for it while this holder shows the same item
                        pingForLinkThatIsGenerating(
                            item.thumbUrl,
                            this,
                            keepPinging = { _, _ -> recycler?.fragment?.isAlive == true && position == itemPosition }
                        ) { _, willFinish ->
                            item.justCreated = false

                            // Reloads only when the wait reports the link will finish and the
                            // holder still shows this item; justCreated is already cleared, so
                            // this branch is not entered again.
                            if (position == itemPosition && willFinish) {
                                loadImageUrl(
                                    item.thumbUrl,
                                    imageView,
                                    caller = this,
                                    modification = modification
                                ) { _, loaded ->
                                    if (loaded) {
                                        if (position == itemPosition) {
                                            imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                            imageView.requestLayout()
                                        }

                                        item.size = Size(
                                            imageView.drawable.intrinsicWidth,
                                            imageView.drawable.intrinsicHeight
                                        )
                                        item.justCreated = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    inner class AddHolder(view: View) : AbstractItemHolder(view) {
        init {
            // Both the add tile and the dedicated empty page open the picker for the image asset
            // type.
            view.setOnClickListener { launchAddFlow(assetType.name, assetType) }
        }
    }

    override val screen = Screen.BRAND_KIT_IMAGES

    override val mediaPickingFlows: List<MediaPickingFlow> =
        listOf(MediaPickingFlow.LIBRARY_IMAGE, MediaPickingFlow.LIBRARY_BACKGROUND)

    override val assetType: BrandKitAssetType get() = BrandKitAssetType.IMAGE

    override fun layoutFor(viewType: Int): Int = when (viewType) {
        // View type 0 is an image tile and 1 is the add tile; each has an edit variant in the
        // company context.
        0 -> if (editable && brandKitContext.isCompany) R.layout.item_brand_kit_image_edit else R.layout.item_brand_kit_image
        1 -> if (brandKitContext.isCompany) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
        else -> super.layoutFor(viewType)
    }

    /**
     * Yields -5 when the dedicated image empty layout is used and -4 otherwise; the holder
     * factories map anything below -4 to AddHolder.
     */
    override val emptyViewType get() = -4 - if (placeholderCount == R.layout.item_brand_kit_image_empty) 1 else 0

    override val headerCount get() = 0

    /** The folders row (-2) leads the images, then, where images are listed and may be added, the add tile (1); an empty page has its own. */
    override val footerCount get() = leadingItemCount() + if (editable && searchQuery.isEmpty() && !isEmpty) 1 else 0

    /**
     * Footer index 0 is the folders row; any later footer is the add tile.
     */
    override fun getFooterViewType(index: Int) = if (index == 0) -2 else 1

    /**
     * Holds a layout id, which emptyViewType compares against the image-empty layout.
     */
    override val placeholderCount get() = if (editable && searchQuery.isEmpty()) R.layout.item_brand_kit_image_empty else R.layout.item_empty

    override val isStaggered get() = true

    /**
     * Defaults to LIBRARY_IMAGE and is replaced by the argument in onCreate; selectElement passes
     * it on.
     */
    private var flow = MediaPickingFlow.LIBRARY_IMAGE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (args.containsKey(argMediaPickingFlow))
            // valueOf throws for a name that is not a MediaPickingFlow constant.
            flow = MediaPickingFlow.valueOf(args.getString(argMediaPickingFlow)!!)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        refreshActivityState(activity)
    }

    /**
     * The cache is keyed by folder, so each folder keeps its own list in the brand kit context.
     */
    override fun cachedItems() = brandKitContext.brandKitImagesById[folderId] as MutableList<BrandKitImage>?

        override fun setItems(items: List<BrandKitImage>) {
            // Writes back into the same per-folder map that cachedItems reads.
            brandKitContext.brandKitImagesById[folderId] = items
        }

    /**
     * Works on a clone so edits do not alter the cached instance until saved.
     */
    override fun copyItem(item: BrandKitImage) = item.clone()

    override fun parseItem(joItem: JSONObject) = BrandKitImage(joItem)

    override fun createSpecialItem(s: String) = BrandKitImage(s)

    override fun selectElement(item: BrandKitImage) {
        pickElement(item, flow)
    }

    override fun canRemoveBackground(item: BrandKitImage): Boolean {
        // The != false test rejects a null source as well as one already ending in _bgr.png, so
        // removeBackground can rely on a non-null source.
        if (item.source?.endsWith("_bgr.png") != false || !editable || !isBackgroundRemoverAvailable)
            return false

        // The flag key is built from the item type's lowercase name and defaults to true when
        // missing; a null remote config yields false.
        return Dorderio.remoteConfig
            ?.optJSONObject("element")
            ?.optBoolean("${item.type.toLowerCaseName()}.remove_background", true) == true
    }

    // View types below -4 belong to the dedicated empty state of the image library
    override fun createEmptyHolder(v: View, viewType: Int) = when {
        viewType < -4 -> AddHolder(v)
        else -> super.createEmptyHolder(v, viewType)
    }

    override fun createViewHolder(v: View, viewType: Int) = when {
        // View type 1 is the add tile in the list, and types below -4 are the empty page acting as
        // an add button.
        viewType < -4 || viewType == 1 -> AddHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitImage> = when (viewType) {
        0 -> ViewHolder(v)
        else -> super.createDefaultViewHolder(v, viewType)
    }

    override fun launchAddFlow(type: String, elementType: BrandKitAssetType?) {
        if (checkBrandKitAccess()) {
            // The picker always opens in the LIBRARY_IMAGE flow, whatever flow this fragment was
            // created with.
            startActivity(activity?.intentFor<PhotoPickerActivity>(
                argMediaPickingFlow to MediaPickingFlow.LIBRARY_IMAGE.name,
                "argBrandKitContext" to brandKitContext.ordinal,
                "item" to elementType.toString()
            ))
        }
    }

    override fun onMediaUploaded(photo: Media, mediaPickingFlow: MediaPickingFlow) {
        // A LIBRARY_BACKGROUND upload becomes a BACKGROUND image; every other flow becomes IMAGE.
        BrandKitImage(BrandKitAssetType.IMAGE.toString()).create {
            type = if (mediaPickingFlow == MediaPickingFlow.LIBRARY_BACKGROUND) BrandKitImage.Type.BACKGROUND else BrandKitImage.Type.IMAGE
            source = photo.url
        }
    }

    override fun removeBackground(item: BrandKitImage) {
        toast(R.string.this_may_take_a_while)

        // The progress overlay stays visible until the wait ends or the request returns no
        // expected output.
        view?.findViewById<ProgressBar>(R.id.progressBarUpload)?.isIndeterminate = true
        view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.VISIBLE

        // The remote config can override the endpoint; with the default, %s is replaced by the
        // company id, giving "brand/companies/<id>/background-removal".
        val endpoint = Dorderio.remoteConfig?.optJSONObject("background_remover")?.optStringOrNull("endpoint")
            ?: "brand/companies/%s/background-removal"
        val path = if (endpoint.contains('%'))
            endpoint.format(getCompanyIdForApi())
        else
            endpoint
        // A non-null source is guaranteed only when canRemoveBackground was checked first.
        val body = JSONObject()
            .put("image", item.source!!)
            .jsonToRequestBody()

        // The response names the file that will be generated; the wait stops once the fragment is
        // no longer alive.
        FirestarterK<JSONObject>(activity, path, body, brandKitContext.apiBase()) { result ->
            val expectedOutput = result.result?.optStringOrNull("expected_output")

            if (expectedOutput != null) {
                pingForLinkThatIsGenerating(expectedOutput, this, 90, { _, _ -> isAlive }) { _, success ->
                    view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE

                    if (success) {
                        // The new image copies the original's size through modifyResult, so its
                        // tile can reserve the right height before any thumbnail exists.
                        BrandKitImage(BrandKitAssetType.IMAGE.toString()).create(modifyResult = { it.size = item.size }) {



                            // Names the copy, for example "Logo" becomes "Logo - " plus the
                            // transparent label; a name already ending in that label is kept, and
                            // a null or empty name becomes the label alone.
                            val transparent = stringOf(R.string.transparent_background)

                            name = if (item.name?.endsWith(transparent) == true)
                                item.name
                            else if (item.name?.isNotEmpty() == true)
                                "${item.name} - $transparent"
                            else
                                transparent

                            // The copy stays in the original's folder with its type, pointing at
                            // the generated output.
                            folderId = item.folderId
                            type = item.type
                            source = expectedOutput
                        }
                    } else {
                        showError(true)
                    }
                }
            } else {
                // Without an expected output there is nothing to wait for, so the overlay is
                // hidden and the error shown at once.
                view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE
                showError(true)
            }
        }
    }
}
