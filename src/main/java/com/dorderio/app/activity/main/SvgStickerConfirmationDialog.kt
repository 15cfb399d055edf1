/*
 * Sets up the SVG confirmation alert by adding an OK button whose handler gets the shared terms
 * flag, the media, the PNG URL and the activity.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.view.View
import com.dorderio.app.model.Media
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref

private class SvgStickerConfirmationDialog(private val acceptedSvgTerms: Ref.BooleanRef, private val media: Media, private val pngUrl: String?, private val activity: StickerViewEditorActivity) : Function2<AlertBuilder<DialogInterface>, View, Unit> {
    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>, view: View) {
        // The flag goes in as a Ref, so the handler reads its value at click time, not when the
        // dialog was built.
        alertBuilder.positiveButton(android.R.string.ok, SvgStickerConfirmationOk(acceptedSvgTerms, media, pngUrl, activity))
    }
}
