/*
 * Default behaviour shared by account setup screens: implementers supply the fragment, the
 * activity, whether setup is needed, how to finish and how to show loading, and the interface
 * builds navigation, dialogs and the setup start on top of those. Dialogs go out through the
 * EventBus. startSetup first clears the new-user flag. When setup is still needed, it sends any
 * pending parameters before finishing.
 */
package com.dorderio.app.fragments.tour

import androidx.fragment.app.Fragment
import app.display.getString
import app.display.putBoolean2
import app.display.putString2
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.postParams
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.Transition
import com.dorderio.invitations.R
import de.greenrobot.event.EventBus
import app.core.isActive

interface AccountSetupBase {
    val fragment: Fragment?

    val toolbarActivity: ToolbarActivity?

    fun isSetupNeeded(): Boolean

    fun finishSetup()

    fun setLoading(loading: Boolean)

    fun showScreen(screen: Screen, left: Boolean = false) {
        // Moving left replaces the screen without adding it to the back stack, while the default
        // right transition can be undone with back.
        toolbarActivity?.replaceScreen(screen, R.id.container, Transition.LEFT.takeIf { left } ?: Transition.RIGHT, addToBackStack = !left)
    }

    fun showDialog(dialog: DialogScreen, hidden: Boolean = false) {
        setLoading(false)

        if (hidden)
            getPrefs().putString2("prefsKeySetupDialogOnStart", dialog.name)

        // A dialog that is not remembered for the next start is only shown while the fragment is active
        if (hidden || fragment?.isActive() == true)
            EventBus.getDefault().post(dialog)
    }

    fun startSetup() {
        getPrefs().putBoolean2("prefsKeyNew", false)

        // A null fragment passes this check, unlike in showDialog, where the fragment must be
        // known to be active before posting.
        if (isSetupNeeded() && fragment?.isActive() != false) {
            if (getPrefs().getString("prefsKeyPendingLanguageCode").isNotEmpty()) {
                toolbarActivity?.postParams(onSuccess = { finishSetup(); true })
            } else finishSetup()
        }
    }
}
