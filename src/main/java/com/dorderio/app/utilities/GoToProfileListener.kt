/*
 * A dialog-button callback that ignores the dialog and starts EditProfileActivity from the held
 * activity with no intent extras.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.app.activity.main.EditProfileActivity
import org.jetbrains.anko.internals.AnkoInternals

internal class GoToProfileListener(private val activity: Activity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        AnkoInternals.internalStartActivity(activity, EditProfileActivity::class.java, arrayOf<Pair<String, Any?>>())
    }
}
