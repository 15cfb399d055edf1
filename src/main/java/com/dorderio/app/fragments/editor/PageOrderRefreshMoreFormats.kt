/*
 * Completion callback for the extra format sections request. It records a failure in the shared
 * error flag and marks its own loaded flag.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

/**
 * Unlike in the formats callbacks, moreFormatSectionsLoaded comes before formatsLoaded here, so
 * positional construction must follow this order.
 */
class PageOrderRefreshMoreFormats(
    private val error: Ref.BooleanRef,
    private val moreFormatSectionsLoaded: Ref.BooleanRef,
    private val formatsLoaded: Ref.BooleanRef,
    private val restrictionsLoaded: Ref.BooleanRef,
    private val templateLoaded: Ref.BooleanRef,
    private val projectLoaded: Ref.BooleanRef,
    private val order: PageOrder,
    private val reloadFormatNameOnSuccess: Boolean
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (!success)
            error.element = true

        // This is set even after a failure.
        moreFormatSectionsLoaded.element = true
        PageOrder.refreshWhenLoaded(formatsLoaded, moreFormatSectionsLoaded, restrictionsLoaded, templateLoaded, projectLoaded, order, error, reloadFormatNameOnSuccess)
    }
}
