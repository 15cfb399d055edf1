/*
 * Handles a repeated formats request the same way as PageOrderRefreshFormats. It marks
 * formatsLoaded and records a failure in the shared error flag.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

class PageOrderRefreshFormatsAgain(
    private val error: Ref.BooleanRef,
    private val formatsLoaded: Ref.BooleanRef,
    private val moreFormatSectionsLoaded: Ref.BooleanRef,
    private val restrictionsLoaded: Ref.BooleanRef,
    private val templateLoaded: Ref.BooleanRef,
    private val projectLoaded: Ref.BooleanRef,
    private val order: PageOrder,
    private val reloadFormatNameOnSuccess: Boolean
): (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        // A success leaves in place any failure recorded by another callback.
        if (!success)
            error.element = true

        formatsLoaded.element = true
        // The flags are passed in the order refreshWhenLoaded takes them, not in constructor
        // order.
        PageOrder.refreshWhenLoaded(formatsLoaded, moreFormatSectionsLoaded, restrictionsLoaded, templateLoaded, projectLoaded, order, error, reloadFormatNameOnSuccess)
    }
}
