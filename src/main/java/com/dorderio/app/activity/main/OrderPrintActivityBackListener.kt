/*
 * Clears the edit field's focus when the keyboard's back event fires, ignoring the text.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.EditTextWithOnBack

class Act_OrderPrint_BackListener : EditTextWithOnBack.OnEditTextImeBackListener {
    override fun onImeBack(editText: EditTextWithOnBack, text: String) {
        editText.clearFocus()
    }
}
