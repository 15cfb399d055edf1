/*
 * Callback whose Boolean argument is ignored: it shows or hides the layers buttons of both layouts
 * according to the "layers" editor feature, then starts loading the Google font list if it is
 * empty.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import androidx.core.view.isVisible
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.editor.isEditorFeatureEnabled
import com.dorderio.invitations.R

internal class EditorLayersVisibilityAction(private val activity: DesignEditorActivity) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        val isLayersVisible = isEditorFeatureEnabled("layers")

        // Safe calls are used because either button may be absent from the current layout.
        activity.findViewById<ImageView?>(R.id.bLayersL)?.isVisible = isLayersVisible
        activity.findViewById<ImageView?>(R.id.bLayersP)?.isVisible = isLayersVisible

        Fonts.run {
            if (googleFonts.isEmpty()) {
                // Fetch the font list once if it hasn't been loaded yet
                fetchGoogleFonts(activity, null)
            }
        }
    }
}
