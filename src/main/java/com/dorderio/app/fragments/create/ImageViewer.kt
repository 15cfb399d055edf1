/*
 * Shows an image full-screen in a dialog in two stages: first a preview, then a larger version of
 * the same image in the same ImageView. The item, preview URL and preview size come from the
 * fragment arguments, and every target size is fitted to the screen. When no usable size is known,
 * the bitmap is fetched first so its own dimensions can be measured, and then it is loaded again
 * at the fitted size. The preview load hands loadLargerVersion to intoWithCallback, which calls it
 * with the imageWasLoaded flag. Views found through findView are cached until the view is
 * destroyed or clearViews runs.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.GravityCompat
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.createBitmapDrawableWithDefaults
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.replaceImageFolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.fetch
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.intoWithCallback
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withPlaceholderAndBrokenImage
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.NetworkPolicy
import app.display.ResourceHelper

class ImageViewer : DialogScreenFragment() {
    companion object {
        const val DEFAULT_FLAGS = 0
    }

    /**
     * Maps a view id to its found View so repeated findView calls skip findViewById; it holds
     * references into the current view hierarchy only.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override val screenTitle = "Image Viewer"

    override val layoutRes: Int
        get() = R.layout.dialog_image_viewer

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the cache here stops findView from returning views that belong to a destroyed
        // hierarchy.
        viewCache.clear()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        (findView(R.id.flPreview) as FrameLayout).setOnClickListener { dismiss() }

        // The item is null when the argument is absent, and every later step then falls back to
        // the plain URL and size arguments.
        val item = arguments?.getJsonExtraFromBundle("argLicenseable", object : TypeToken<MarketplaceItem>() {})
        // The screen size in pixels, as float Size, is the upper bound that fitSize scales each
        // image into.
        val maxSize = ResourceHelper.getScreenSize(ResourceHelper.resourcesConfiguration, false, null).let { Size(it.x.toFloat(), it.y.toFloat()) }
        // The item's thumbSize takes priority, so the passed preview size is used only when there
        // is no item or it has no thumbSize.
        val blankSize = item?.thumbSize ?: arguments?.getJsonExtraFromBundle("argPreviewBlankSize", object : TypeToken<Size>() {})
        val isTablet = resources.getBoolean(R.bool.isTablet)

        // Swaps the preview for the largest available version of the image
        val loadLargerVersion: ImageViewer.(Boolean) -> Unit = { imageWasLoaded ->
            val largerVersion = item?.getBestLargeVersion()
            val largerSize = largerVersion?.size ?: item?.thumbSize
            val adjustedSize = largerSize?.let { fitSize(it, maxSize) }
            val largerUrl = largerVersion?.url ?: item?.url?.replaceImageFolder("/tab/") ?: arguments?.getString("argUrlString")

            if (adjustedSize != null && adjustedSize.width > 0 && adjustedSize.height > 0)
                activity?.let { activity ->
                    val creator = loadAsap(largerUrl)
                        .withPlaceholderAndBrokenImage(if (imageWasLoaded) (findView(R.id.ivImage) as ImageView?)?.drawable else createBitmapDrawableWithDefaults(activity, adjustedSize), true)
                        .resizeTo(adjustedSize.width, adjustedSize.height)
                        .centerCrop(Gravity.TOP or GravityCompat.START)
                    (findView(R.id.ivImage) as ImageView?)?.let { creator.into(it) }
                }
            else loadAsap(largerUrl)
                .fetch(this) { _, largerBitmap ->
                    if (largerBitmap != null) {
                        // This runs after an asynchronous fetch, so the fragment may already be
                        // detached, and then nothing is loaded.
                        activity?.let { activity ->
                            // Items are shown with their shorter side reduced to 4/5
                            val largerBitmapSize = if (item != null) {
                                // For example, a 1000x2000 bitmap becomes 800x2000, and a width of
                                // 999 gives 799 because the integer division truncates before
                                // toFloat.
                                if (largerBitmap.height > largerBitmap.width)
                                    Size((largerBitmap.width * 4 / 5).toFloat(), largerBitmap.height.toFloat())
                                else Size(largerBitmap.width.toFloat(), (largerBitmap.height * 4 / 5).toFloat())
                            } else Size(largerBitmap.width.toFloat(), largerBitmap.height.toFloat())

                            // fitSize scales the measured size against the screen, and that result
                            // is both the decode size and the size of the placeholder bitmap.
                            val fittedSize = fitSize(largerBitmapSize, maxSize)
                            val creator = loadAsap(largerUrl)
                                .withPlaceholderAndBrokenImage(if (imageWasLoaded) (findView(R.id.ivImage) as ImageView?)?.drawable else createBitmapDrawableWithDefaults(activity, fittedSize), true)
                                .resizeTo(fittedSize.width, fittedSize.height)
                                .centerCrop(Gravity.TOP or GravityCompat.START)
                            (findView(R.id.ivImage) as ImageView?)?.let { creator.into(it) }
                        }
                    }
                }
        }

        // The preview URL falls back from the item's thumbUrl to its best thumb version for this
        // device class, then to the argPreviewUrl argument.
        val blankUrl = item?.thumbUrl ?: item?.getBestThumbVersion(isTablet)?.url ?: arguments?.getString("argPreviewUrl")
        val fittedBlankSize = blankSize?.let { fitSize(it, maxSize) }
        // A missing or zero-sized fitted size cannot drive resizeTo, so that case goes through
        // fetch to measure the real bitmap first.
        if (fittedBlankSize != null && fittedBlankSize.width > 0 && fittedBlankSize.height > 0)
            // The blank drawable at the fitted size reserves the layout while the preview
            // downloads, and centerCrop anchors it to the top-start corner.
            loadAsap(blankUrl)
                .withPlaceholderAndBrokenImage(createBitmapDrawableWithDefaults(requireActivity(), fittedBlankSize))
                .resizeTo(fittedBlankSize.width, fittedBlankSize.height)
                .centerCrop(Gravity.TOP or GravityCompat.START)
                .intoWithCallback(findView(R.id.ivImage) as ImageView, this, loadLargerVersion)
        else loadAsap(blankUrl)
            .fetch(this) { _, bitmap ->
                if (bitmap != null) {
                    activity?.let { activity ->
                        // Items are shown with their shorter side reduced to 4/5
                        val bitmapSize = if (item != null) {
                            if (bitmap.height > bitmap.width)
                                Size((bitmap.width * 4 / 5).toFloat(), bitmap.height.toFloat())
                            else Size(bitmap.width.toFloat(), (bitmap.height * 4 / 5).toFloat())
                        } else Size(bitmap.width.toFloat(), bitmap.height.toFloat())

                        val fittedSize = fitSize(bitmapSize, maxSize)
                        // The bitmap was just fetched, so OFFLINE makes Picasso serve it from
                        // cache instead of downloading it again.
                        val creator = loadAsap(blankUrl)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .withPlaceholderAndBrokenImage(createBitmapDrawableWithDefaults(activity, fittedSize))
                            .resizeTo(fittedSize.width, fittedSize.height)
                            .centerCrop(Gravity.TOP or GravityCompat.START)
                        (findView(R.id.ivImage) as ImageView?)?.let { creator.intoWithCallback(it, this, loadLargerVersion) }
                    }
                } else loadLargerVersion(false)
            }
    }

    /**
     * Only non-null results are cached, and the result is null while the fragment has no view.
     */
    fun findView(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * Empties the same cache that onDestroyView clears, so later lookups search the view hierarchy
     * again.
     */
    override fun clearViews() {
        viewCache.clear()
    }
}
