/*
 * Configures a placeholder setup dialog for four logo slots, one per colour variant, each keyed by
 * name and tied to a view id. The base class calls bindAsset to show a stored LogoAsset or the
 * empty state, and onMediaUploaded to build a LogoAsset from uploaded Media that is passed back
 * with editedKey. Found views are cached until the view is destroyed.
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
import app.model.LogoAsset
import app.model.MediaAsset
import com.dorderio.app.model.Media
import com.dorderio.core.util.loadPath
import com.dorderio.invitations.R

class PlaceholderLogosSetup : PlaceholderImageAssetSetup<MediaAsset>(
    null,
    "logo_primary_colour" to R.id.bPrimary,
    "logo_secondary_colour" to R.id.bSecondary,
    "logo_black_colour" to R.id.bBlack,
    "logo_white_colour" to R.id.bWhite
) {

    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    override fun getScreen() = DialogScreen.SETUP_PLACEHOLDERS_LOGOS
    override val mediaPickingFlow = MediaPickingFlow.LIBRARY_LOGO

    override fun getAssetName(item: MediaAsset) = if ((item as LogoAsset).type == 2) "vector" else "image"

    override fun ViewGroup.bindAsset(key: String, item: MediaAsset?) {
        // Child 1 leaves the layout once a logo exists; child 2 shows its thumbnail scaled to fit,
        // uncropped.
        item as LogoAsset?
        getChildAt(1).visibility = if (item != null) View.GONE else View.VISIBLE
        loadPath(item?.thumbUrl)
            .fit()
            .centerInside()
            .into(getChildAt(2) as ImageView)
    }

    override val progressView: View?
        get() = findCachedViewById(R.id.flProgress) as FrameLayout?

    override val progressBar: ProgressBar?
        get() = findCachedViewById(R.id.progressBarUpload) as com.dorderio.core.view.ProgressBar?

    override fun clearViews() {
        viewCache.clear()
    }

    override fun onMediaUploaded(media: Media) {
        val logoAsset = LogoAsset()

        // An svg extension gives type 2, which getAssetName reports as vector; any other
        // extension, such as png, gives type 1 and the name image.
        logoAsset.type = if (media.confirmedExtension == "svg") 2 else 1
        logoAsset.source = media.url

        addNewAndUpdateOrAdd(logoAsset, editedKey)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    override fun findCachedViewById(id: Int): View? {
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }
}
