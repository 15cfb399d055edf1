package com.dorderio.app.fragments

import android.view.View
import k7.a_2

internal object OnDownloadDoNotShowAgain : (a_2, View) -> Unit {
    override fun invoke(ab: a_2, v: View) {
        // The view is unused; the OK label is paired with the no-op handler.
        ab.h(android.R.string.ok, OnDownloadDialogOk)
    }
}
