/*
 * Completion callback for the config request. It shares the same BooleanRef flags with the format,
 * template, restriction and project callbacks, so each one sees the others' progress.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

class PageOrderRefreshConfig(
    private val error: Ref.BooleanRef,
    private val configLoaded: Ref.BooleanRef,
    private val formatsLoaded: Ref.BooleanRef,
    private val moreFormatSectionsLoaded: Ref.BooleanRef,
    private val restrictionsLoaded: Ref.BooleanRef,
    private val templateLoaded: Ref.BooleanRef,
    private val projectLoaded: Ref.BooleanRef,
    private val order: PageOrder,
    private val reloadFormatNameOnSuccess: Boolean
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        // A failure only sets error; a success leaves any earlier failure in place.
        if (!success)
            error.element = true

        // This is set even on failure, so the flag means the request finished.
        configLoaded.element = true
        PageOrder.refreshWhenLoaded(formatsLoaded, moreFormatSectionsLoaded, restrictionsLoaded, templateLoaded, projectLoaded, order, error, reloadFormatNameOnSuccess)
    }
}
