/*
 * Dialog callback that does nothing, used for the OK button.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object SuggestContactOkListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
