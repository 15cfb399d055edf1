package app.listeners

import android.view.View
import android.view.inputmethod.InputMethodManager

/** The text field of an editor value picker: the keyboard goes once it loses focus, and [listener] hears the change. */
class EditorFocusListener(private val hasRightContainer: Boolean, private val listener: ((hasFocus: Boolean) -> Unit)?) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus)
            (v.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(v.windowToken, 0)
        listener?.invoke(hasFocus)
    }
}
