/*
 * True unless a VideoActionHost context has a brand kit context or is read-only; other contexts
 * pass.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

val VideoActionYouTubeUnlinked = { _: VideoProject, context: Context ->
    (context as? VideoAction.VideoActionHost)?.let { it.brandKitContext != null || it.isReadOnly } != true
}
