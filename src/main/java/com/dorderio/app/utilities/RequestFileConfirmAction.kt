/*
 * Dialog callback that ignores the dialog and calls requestFile on the held fragment with the
 * stored intent, request code and true.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import android.content.Intent
import androidx.fragment.app.Fragment

internal class RequestFileConfirmAction(private val thisRequestFile: Fragment, private val intent: Intent, private val requestCode: Int) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        thisRequestFile.requestFile(intent, requestCode, true)
    }
}
