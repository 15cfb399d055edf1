/*
 * Upgrade tour page that rewrites its description after the view exists, based on access state.
 * The Facebook scheduling text is replaced by background-removal text when the user has no app
 * access and either the flavor check fails or a micro app is present. It is replaced by the
 * Pinterest variant when the user has access and Pinterest scheduling is enabled. The second check
 * compares the text as left by the first, and swaps the personalization text for the image-library
 * text when offline or when the library is unlocked.
 */
package app.ui

import android.os.Bundle
import android.widget.TextView
import app.display.getString
import com.dorderio.app.Screen
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.hasAnyAppAccess
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.core.fragment.TourPage
import com.dorderio.core.util.getTrimmedText
import com.dorderio.invitations.R

class UpgradeTourPage: TourPage() {

    override val title = "Upgrade"

    override val screen = Screen.TOUR_UPGRADE

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        val tvDescription = view!!.findViewById<TextView>(R.id.tvDescription)

        // The layout's text is compared after trimming with the resource string, so only the page
        // whose text matches is changed, and when neither condition below holds the text stays as
        // it is.
        if (tvDescription.getTrimmedText() == R.string.schedule_your_designs_to_appear_on_facebook_etc.getString()) {
            val anyAppAccess = hasAnyAppAccess()
            if (!anyAppAccess && (!isDorderioFlavor() || hasMicroApp()))
                tvDescription.setText(R.string.remove_the_background_of_any_image_etc)
            else if (anyAppAccess && App.PINTEREST.isSchedulingEnabled)
                tvDescription.setText(R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc)
        }

        if (tvDescription.getTrimmedText() == R.string.personalize_content_faster_by_adding_your_fonts_images_logos_and_color_palettes.getString() && (isOfflineMode() || isLibraryUnlocked()))
            tvDescription.setText(R.string.use_millions_of_quality_images_and_customizable_stickers_and_icons)
    }

}
