/*
 * Handles the negative answer to the change-template dialog by only logging it.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import app.core.AppLogger

object ChangeTemplateDeclined : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        AppLogger.logInfo("Editor: Change template reset msg pressed no")
    }
}
