package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import app.core.AppUtils

/**
 * Declining only logs. The page order is not touched.
 */
object PageOrderChangeTemplateCancel : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        AppUtils.logInfo("PageOrder: Change template reset msg pressed no")
    }
}
