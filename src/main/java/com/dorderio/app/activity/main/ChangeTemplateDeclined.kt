package com.dorderio.app.activity.main

import android.content.DialogInterface
import app.core.AppUtils

object ChangeTemplateDeclined : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        // Declining only logs; nothing else happens.
        AppUtils.logInfo("Editor: Change template reset msg pressed no")
    }
}
