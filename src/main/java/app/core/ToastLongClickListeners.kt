package app.core

import android.view.View
import com.dorderio.core.util.showViewToast

/** Shows the string resource in a toast next to the view when it is long-clicked. */
class ToastResLongClickListener(private val view: View, private val message: Int) : View.OnLongClickListener {
    override fun onLongClick(v: View) = view.showViewToast(message)
}

/** Shows the text in a toast next to the view when it is long-clicked. */
class ToastTextLongClickListener(private val view: View, private val message: CharSequence) : View.OnLongClickListener {
    override fun onLongClick(v: View) = view.showViewToast(message)
}
