/*
 * Adds the optional DownloadProjectService extras, shrink and split, zip, and share target, to a
 * download intent.
 */
package com.dorderio.app.fragments

import android.content.Intent
import com.dorderio.app.network.DownloadProjectService

internal class DownloadIntentExtras(
    private val split: Boolean,
    private val shrink: Boolean,
    private val zip: Boolean,
    private val shareToPackage: String?
) : (Intent) -> Unit {
    override fun invoke(data: Intent) {
        // Both keys are written together when either flag is set, so split true with shrink false
        // stores SHRINK false and SPLIT true; with neither flag, both keys stay absent.
        if (split || shrink)
            data.putExtra(DownloadProjectService.SHRINK, shrink).putExtra(DownloadProjectService.SPLIT, split)

        if (zip)
            data.putExtra(DownloadProjectService.ZIP, true)

        // A null package adds no share extras.
        shareToPackage?.let { DownloadProjectService.putShareExtras(data, it, false) }
    }
}
