package app.dialogs

import android.app.Activity
import android.view.View
import com.dorderio.app.utilities.openAppInStore

/** The update button of the forced update screen: the app's page in the store. */
class UpdateButtonListener(private val activity: Activity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) = activity.openAppInStore()
}
