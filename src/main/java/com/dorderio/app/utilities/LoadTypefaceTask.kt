package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Bundle
import java.io.File
import app.core.AppUtils
import org.jetbrains.anko.c
import ui.AsyncContext

private class LoadTypefaceTask(private val file: File, private val extension: String, private val extras: Bundle) :
    (AsyncContext) -> Unit {

    override operator fun invoke(uiContext: AsyncContext) {
        // Any load failure becomes null, which FontActivityHandler treats as not a font.
        val tf = try {
            Typeface.createFromFile(file)
        } catch (t: Throwable) {
            AppUtils.logWarning(t)
            null
        }

        uiContext.c(FontActivityHandler(tf, extension, file, extras))
    }
}
