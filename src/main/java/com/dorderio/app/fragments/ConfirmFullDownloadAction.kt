/*
 * Dialog button callback that forwards the download settings it was built with to
 * options.download, unchanged and in the same order.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.network.Format

/**
 * Every setting is fixed when the dialog is built, and the DialogInterface passed to invoke is
 * never read.
 */
internal class ConfirmFullDownloadAction(
    private val options: ExportOptions,
    private val format: Format,
    private val highQuality: Boolean,
    private val transparentBackground: Boolean,
    private val split: Boolean,
    private val shrink: Boolean,
    private val shareToPackage: String?,
    private val multipleImagesAsZip: Boolean
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        options.download(format, highQuality, transparentBackground, split, shrink, shareToPackage, multipleImagesAsZip)
    }
}
