/*
 * Logs that the user declined the change-template reset dialog; nothing else happens when it is
 * dismissed.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import app.core.AppLogger

object PageOrderChangeTemplateCancel : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        AppLogger.logInfo("PageOrder: Change template reset msg pressed no")
    }
}
