/*
 * Shows a screen fragment in a chosen container for the editor activity, passing the stored
 * transition and back-stack options on to superShow.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import com.dorderio.invitations.R
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import app.core.ensureArguments

class EditorActivityShowScreen(
    val container: Int,
    val screen: ScreenFragment,
    val editorActivity: EditorActivity,
    val transition: Transition?,
    val addToBackStack: Boolean,
    val append: Boolean,
    val isScreen: Boolean,
) : (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        // Only the main container reveals the editor overlay; other containers leave its
        // visibility as it is.
        if (container == com.dorderio.invitations.R.id.container)
            it.findViewById<LinearLayout>(R.id.llEditorOverlay).visibility = View.VISIBLE

        // Every screen shown this way receives the invoked activity's elementDict, as a string,
        // under argRestrictions before it is displayed.
        screen.ensureArguments().putString("argRestrictions", it.elementDict.toString())
        // superShow runs on the captured editorActivity, while the overlay, arguments and system
        // UI use the activity passed to invoke.
        editorActivity.superShow(screen, container, transition, addToBackStack, append, isScreen)
        // System UI visibility is reapplied after the screen is shown.
        it.applySystemUiVisibility()
    }
}
