package com.dorderio.app.utilities.test

object convert {
    object button {
        object aiToPdf : TestKey()
        object docToPdf : TestKey()
        object docxToPdf : TestKey()
        object execute : TestKey()
        object expandCollapse : TestKey()
        object imageToPdf : TestKey()
        object mergePdf : TestKey()
        object pdfToDoc : TestKey()
        object pdfToJpg : TestKey()
        object pdfToPng : TestKey()
        object pptToPdf : TestKey()
        object pptxToPdf : TestKey()
        object shrinkPdf : TestKey()
        object splitPdf : TestKey()
    }
    object tabBar {
        object ai : TestKey()
        object doc : TestKey()
        object image : TestKey()
        object pdf : TestKey()
        object ppt : TestKey()
    }
}
