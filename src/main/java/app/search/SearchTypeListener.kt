/*
 * Switches the search between illustrations and images when the radio selection changes. It stores
 * the choice per search id, reruns the search and dismisses the filter dialog if one is open.
 */
package app.search

import android.content.DialogInterface
import android.widget.RadioGroup
import app.display.putString2
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.dismissSafely
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref

class SearchTypeListener(private val searchOptions: SearchOptions, private val filterDialog: Ref.ObjectRef<DialogInterface?>) : RadioGroup.OnCheckedChangeListener {
  override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
    // Any id other than the illustrations button selects the image path.
    searchOptions.setSearchPath(
      if (checkedId == R.id.rbIllustrations)
        "business/marketplace/search/Illustration"
      else
        "business/marketplace/search/Image"
    )

    prefs.putString2("prefsKeyLastSearchTypeFor_${searchOptions.getSearchId()}", searchOptions.getSearchPath())
    searchOptions.search(false)
    filterDialog.element?.dismissSafely()
  }
}
