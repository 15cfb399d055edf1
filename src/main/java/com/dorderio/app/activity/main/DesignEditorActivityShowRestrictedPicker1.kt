/*
 * Tries to open a restricted-option picker for one editor element and returns whether it did. The
 * element's image options go to the fragment as a string array. The element type is mapped to a
 * restricted content kind, and that kind's ordinal is stored as the fragment index.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.RestrictedContentType
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import app.core.putIndex
import app.core.withArguments
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.invitations.R

internal class DesignEditorActivityShowRestrictedPicker1(
    private val element: EditorElement,
    private val activity: DesignEditorActivity
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Yields false when the options list is null or empty, and no panel is shown.
        return element.imageOptions()?.let { options ->
            if (options.isNotEmpty()) {
                val fragment: ScreenFragment = Screen.RESTRICTED_PICKER.create()
                fragment.withArguments("argOptions" to options.toTypedArray<String>())
                fragment.putIndex(
                    when (element.type) {
                        ElementType.background -> RestrictedContentType.background
                        ElementType.logo -> RestrictedContentType.logo
                        ElementType.icon -> RestrictedContentType.icon
                        else -> RestrictedContentType.image
                    }.ordinal
                )
                activity.showPanel(R.string.select_an_option, fragment)

                true
            } else
                false
        } ?: false
    }
}
