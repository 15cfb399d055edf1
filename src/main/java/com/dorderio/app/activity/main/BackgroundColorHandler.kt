/*
 * Turns a picked color int into a hex string, or "none" when the color is 0, and writes it into
 * the web editor's background design parameter. It then posts cmdEditorElementUpdated with
 * "background" so listeners know that element changed.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.Event
import com.dorderio.invitations.R
import app.util.setDesignParam
import kotlin.jvm.internal.Lambda
import app.display.toHexString

internal class BackgroundColorHandler(private val activity: DesignEditorActivity) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(color: Int) {
        val hex = color.toHexString().let { if (color == 0) "none" else it }
        (activity.findCachedViewById(R.id.webView) as WebView?)?.setDesignParam("background", "{'color' : '$hex'}")

        Event("cmdEditorElementUpdated", "background").post(0L)
    }
}
