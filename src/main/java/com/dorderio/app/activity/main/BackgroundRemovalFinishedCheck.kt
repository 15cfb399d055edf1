/*
 * Predicate that matches an editor element whose id equals the id given at construction.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

class BackgroundRemovalFinishedCheck(private val id: String) : (EditorElement) -> Boolean {
    override fun invoke(element: EditorElement) = element.id == id
}
