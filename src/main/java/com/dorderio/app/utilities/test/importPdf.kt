package com.dorderio.app.utilities.test

object importPdf {
    object checkBox {
        object confirmAllFontRights : TestKey()
        object confirmTerms : TestKey()
    }
}
