/*
 * Text-change callback that shows the online search box's clear button when the text is non-empty
 * and hides it otherwise.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import kotlin.jvm.internal.Lambda

internal class OnlineSearchBoxClearButtonToggle(private val onlineSearchBox: OnlineSearchBox) : Lambda<Unit>(4), Function4<CharSequence, Int, Int, Int, Unit> {
  override fun invoke(sequence: CharSequence, start: Int, before: Int, count: Int) {
    // GONE frees the button's space, and a null clearButton skips the assignment.
    onlineSearchBox.clearButton?.visibility = if (sequence.isNotEmpty()) View.VISIBLE else View.GONE
  }
}
