/*
 * Runs on the UI thread once a chosen font file has been loaded, and decides how the upload goes
 * on. Nothing happens unless dismissProgress2 returns true, and a null or default typeface shows a
 * toast asking for a TTF file.
 */
package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import java.io.File

class FontActivityHandler(
    private val typeface: Typeface?,
    private val extension: String,
    private val file: File,
    private val extras: Bundle
) : (ToolbarActivity) -> Unit {

    override operator fun invoke(activity: ToolbarActivity) {
        if (activity.dismissProgress2()) {
            if (typeface != null && typeface != Typeface.DEFAULT) {
                // A loaded "ttf" file goes straight to the rights request, while any other
                // extension first asks the user whether the file is really a font.
                if (extension == "ttf") {
                    activity.askForRightsAndUpload(file, extras)
                } else {
                    createAlertCompat(
                        activity, R.string.is_this_really_a_font_q, R.string.attention,
                        FontConfirmDialog(
                            activity, file, extras
                        )
                    ).showAlertWithButtonDescriptions()
                }
            } else activity.iToastRes(R.string.please_select_a_ttf_file)
        }
    }
}
