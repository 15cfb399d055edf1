/*
 * Maps an element to its id wrapped in single quotes; for example, the id abc becomes 'abc'.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal object DesignEditorActivitySelect : (EditorElement) -> String {
    override fun invoke(element: EditorElement) = "'${element.id}'"
}
