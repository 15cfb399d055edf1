/*
 * Gives the app review tour page its screen and title, and on dark fragments tints the content
 * card gray7 once the base class has built the view; the view cache is emptied both on view
 * teardown and on clearViews.
 */
package app.onboarding

import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import com.dorderio.app.Screen
import app.display.getFragmentColor
import app.display.isDarkFragment
import com.dorderio.core.fragment.TourPage
import com.dorderio.invitations.R

class AppReviewTourPage : TourPage() {

    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    override val screen = Screen.TOUR_APP_REVIEW
    override val title = "App Review"

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (isDarkFragment)
            (view?.findViewById<View>(R.id.cvContent) as CardView).setCardBackgroundColor(getFragmentColor(R.color.gray7))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    override fun clearViews() {
        viewCache.clear()
    }
}
