package com.dorderio.app.utilities.test

object pdfActions {
    object actionList : TestKey()
}
