/*
 * Text-change listener that hides the keyboard for the email field on every change and ignores the
 * text and positions it is given.
 */
package com.dorderio.app.utilities

import android.widget.EditText
import com.dorderio.app.utilities.ViewUtils
import app.display.ResourceHelper

class EmailInputChangedListener(private val etEmails: EditText) : (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        ResourceHelper.hideKeyboard(etEmails)
    }
}
