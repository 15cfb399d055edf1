/*
 * Logs the added video's quote-trimmed and raw URL, whether it came from YouTube, and its media
 * id, then passes the trimmed URL to openAddLayers.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import app.core.logInfo

internal class AddVideoSuccessHandler(
  private val isYouTubeVideo: Boolean,
  private val video: Media,
  private val editor: DesignEditorActivity
) : (String) -> Unit {

  override fun invoke(url: String) {
    val trimmed = url.trim('"')
    logInfo("Added ${if (isYouTubeVideo) "YouTube" else "uploaded"} video: $trimmed (not trimmed: $url) ${video.mediaId}")

    editor.openAddLayers(trimmed)
  }
}
