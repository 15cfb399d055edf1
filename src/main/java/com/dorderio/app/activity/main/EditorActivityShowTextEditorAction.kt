/*
 * Opens the pull-out text editor for an element. The expand chevron is shown, and the picker title
 * is hidden and cleared. A text editor screen is created with the element's type and text as
 * arguments, then added to the pull-out.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.invitations.R
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.core.util.withArgs
import app.core.setTextArgument

class EditorActivityShowTextEditorAction(val element: EditorElement) : (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        it.findViewById<ImageView>(R.id.ivExpandChevron).visibility = View.VISIBLE
        it.findViewById<TextView>(R.id.tvPickerTitle).visibility = View.GONE
        it.findViewById<TextView>(R.id.tvPickerTitle).text = null
        val fragment = Screen.PULL_OUT_TEXT_EDITOR.create()
        // The type is passed by ordinal, so the receiving screen depends on the enum's declaration
        // order.
        fragment.withArgs("argElementType" to element.type.ordinal)
        fragment.setTextArgument(element.text)

        it.addToPullOut(fragment, 16)
    }
}
