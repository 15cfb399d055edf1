/*
 * Dialog click handler that shows the terms-must-be-accepted toast through the activity given at
 * construction, whatever dialog is passed.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R

class AskForFontRightsTermsToast(val activity: Activity) : (DialogInterface) -> Unit {
    override fun invoke(dlg: DialogInterface) {
        activity.iToastRes(R.string.terms_must_be_accepted_to_proceed)
    }
}
