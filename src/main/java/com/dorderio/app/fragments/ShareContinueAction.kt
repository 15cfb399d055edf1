/*
 * Continue-button callback that resumes sharing through options.proceedWithShare with the item's
 * title and direct flag, the package and the formats.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.network.Format

internal class ShareContinueAction(
    private val options: ExportOptions,
    private val item: ExportOptions.ShareItem,
    private val packageName: String,
    private val supportedFormats: Array<Format>
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // item.title!! throws if the share item has no title when the button is pressed.
        options.proceedWithShare(item.title!!, packageName, item.direct, supportedFormats)
    }
}
