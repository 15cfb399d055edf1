/*
 * Completion callback for the formats request. It shares its BooleanRef flags with the other load
 * callbacks, so each sees the others' progress.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

class PageOrderRefreshFormats(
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
        // A failure sets error, and nothing here clears it.
        if (!success)
            error.element = true

        // This is set regardless of success; the flag records that the request finished.
        formatsLoaded.element = true
        PageOrder.refreshWhenLoaded(formatsLoaded, moreFormatSectionsLoaded, restrictionsLoaded, templateLoaded, projectLoaded, order, error, reloadFormatNameOnSuccess)
    }
}
