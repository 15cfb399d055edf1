/*
 * Configures a placeholder setup dialog for six general image slots, each keyed by a placeholder
 * name and tied to a view id. The base class calls bindAsset to show a stored BrandKitImage or the
 * empty state, and onMediaUploaded to turn an uploaded Media into an IMAGE-type BrandKitImage
 * passed on with editedKey. Views come from a lookup cache that is cleared on view destruction and
 * on clearViews.
 */
package app.onboarding

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.tour.PlaceholderImageAssetSetup
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Media
import app.model.MediaAsset
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R

class PlaceholderImagesSetup : PlaceholderImageAssetSetup<BrandKitImage>(
    null,
    "image_general_1" to R.id.b1,
    "image_general_2" to R.id.b2,
    "image_general_3" to R.id.b3,
    "image_general_4" to R.id.b4,
    "image_general_5" to R.id.b5,
    "image_general_6" to R.id.b6
) {

    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    override fun getScreen() = DialogScreen.SETUP_PLACEHOLDERS_IMAGES
    override val mediaPickingFlow = MediaPickingFlow.LIBRARY_IMAGE

    override fun getAssetName(item: BrandKitImage) = item.type.toLowerCaseName()

    override fun ViewGroup.bindAsset(key: String, item: BrandKitImage?) {
        // Child 0 is the empty-slot content, made invisible but kept in layout when an image
        // exists; child 1 gets the thumbnail cropped to fill.
        item as BrandKitImage?
        getChildAt(0).visibility = if (item != null) View.INVISIBLE else View.VISIBLE
        loadPath(item?.thumbUrl)
            .fit()
            .centerCrop()
            .into(getChildAt(1) as ImageView)
    }

    override val progressView: View?
        get() = findCachedViewById(R.id.flProgress) as FrameLayout?

    override val progressBar: ProgressBar?
        get() = findCachedViewById(R.id.progressBarUpload) as com.dorderio.core.view.ProgressBar?

    override fun clearViews() {
        viewCache.clear()
    }

    override fun onMediaUploaded(media: Media) {
        val brandKitImage = BrandKitImage(BrandKitAssetType.IMAGE.toString())

        brandKitImage.type = BrandKitImage.Type.IMAGE
        brandKitImage.source = media.url

        addNewAndUpdateOrAdd(brandKitImage, editedKey)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    override fun findCachedViewById(id: Int): View? {
        // Only hits return early; a null result is not cached, so a later call looks the id up
        // again.
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }
}
