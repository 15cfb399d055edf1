/*
 * Watches a text field and takes over once the user types, into a blank field, a single character
 * that matches target's first character. It then types the rest of target into that field and
 * fills each queued field in order, either character by character or all at once. fillNext removes
 * one entry per call and is called again from AppendCharacter's completion callback, so fields are
 * filled one after another. Once the queue is empty, focus is restored and onDone runs.
 */
package com.dorderio.core.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.dorderio.core.base.runAfterDelay
import app.display.hideViewKeyboard
import java.util.ArrayDeque

class AutoFillWatcher(
    private val pairs: Array<Pair<Pair<TextView, CharSequence>, Boolean>>,
    private val target: CharSequence,
    private val view: TextView,
    private val onDone: (() -> Unit)?
) : TextWatcher {
    /**
     * Entries are removed as they are filled and never added back.
     */
    private val queue = ArrayDeque(pairs.toList())
    /**
     * Trimmed text from before the latest edit; the trigger in afterTextChanged requires it to be
     * empty.
     */
    private var lastText: CharSequence = ""

    fun fillNext() {
        if (queue.isNotEmpty()) {
            val autoFillEntry = queue.remove()
            val autoFillPair = autoFillEntry.first
            val first = autoFillPair.first
            val second = autoFillPair.second
            val animate = autoFillEntry.second

            first.setFocusableAndClearFocus(false)
            // Cleared first so the value replaces any existing text instead of extending it.
            first.editableText.clear()

            if (animate) {
                // Type the value one character at a time
                first.clearFocus()
                // AppendCharacter reads index 0 without checking, so an animated value must be
                // non-empty; its completion moves on to the next entry.
                runAfterDelay(20, AppendCharacter(first.editableText, second, 0) { fillNext() })
            } else {
                first.editableText.append(second)
                // Direct recursion, so the stack grows with each run of consecutive non-animated
                // entries.
                fillNext()
            }
        } else {
            view.setFocusableAndClearFocus(true)

            // With no queued fields, focus goes back to the trigger view; otherwise it goes to the
            // first queued field.
            if (pairs.isEmpty())
                view.requestFocus()
            else {
                pairs.forEach { it.first.first.setFocusableAndClearFocus(true) }
                pairs.first().first.first.requestFocus()
                view.removeTextChangedListener(this@AutoFillWatcher)
            }

            onDone?.invoke()
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable) {
        val text = s.toString().trim()

        // For example, lastText "" and typed text "a" with target "Apple" match, because the
        // comparison ignores case. A paste of several characters does not match.
        if (lastText.isEmpty() && text.length == 1 && text.equals(target.subSequence(0, 1).toString(), ignoreCase = true)) {
            hideViewKeyboard(view)
            view.setFocusableAndClearFocus(false)
            view.removeTextChangedListener(this@AutoFillWatcher)
            // Starts at index 1 because the user already typed the first character, which keeps
            // the case the user typed; the queue starts after the last character.
            runAfterDelay(20, AppendCharacter(s, target, 1) { fillNext() })
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Recorded before every edit so that afterTextChanged can tell whether the field was
        // blank.
        lastText = s.trim()
    }
}
