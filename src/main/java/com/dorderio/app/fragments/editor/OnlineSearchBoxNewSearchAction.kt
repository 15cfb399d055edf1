/*
 * Callback that posts a new-search event carrying the box's trimmed text and its hash code as the
 * sender's identity.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import com.dorderio.core.util.getTrimmedText
import kotlin.jvm.internal.Lambda

internal class OnlineSearchBoxNewSearchAction(private val onlineSearchBox: OnlineSearchBox) : Lambda<Unit>(0), Function0<Unit> {
  override fun invoke() {
    // A null searchBox gives an empty keyword, so the event is still posted.
    val keyword = onlineSearchBox.searchBox?.getTrimmedText() ?: ""
    Event("cmdNewSearchString", keyword, onlineSearchBox.hashCode()).post(0L)
  }
}
