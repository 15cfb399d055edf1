/*
 * Function object that maps an editor element to its id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

object ElementIdMapper : (EditorElement) -> Any? {
    override fun invoke(element: EditorElement) = element.id
}
