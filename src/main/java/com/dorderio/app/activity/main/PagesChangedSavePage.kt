/*
 * Sets keepPagesOnFetch again just before starting a page save with savePage(true).
 */
package com.dorderio.app.activity.main

class PagesChangedSavePage(private val owner: DesignEditorActivity) : (() -> Unit) {
    override fun invoke() {
            owner.keepPagesOnFetch = true
            owner.savePage(true)
        }
}
