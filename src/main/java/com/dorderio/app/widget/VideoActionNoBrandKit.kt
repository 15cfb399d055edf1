/*
 * True when the context isn't a VideoActionHost or its host has no brand kit context.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

val VideoActionNoBrandKit = { _: VideoProject, context: Context -> (context as? VideoAction.VideoActionHost)?.brandKitContext == null }
