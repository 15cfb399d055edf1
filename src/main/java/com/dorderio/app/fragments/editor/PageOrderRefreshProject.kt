/*
 * Completion callback for the project load. It has no success input, so it never touches error.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

class PageOrderRefreshProject(
    private val projectLoaded: Ref.BooleanRef,
    private val order: PageOrder,
    private val formatsLoaded: Ref.BooleanRef,
    private val moreFormatSectionsLoaded: Ref.BooleanRef,
    private val restrictionsLoaded: Ref.BooleanRef,
    private val templateLoaded: Ref.BooleanRef,
    private val error: Ref.BooleanRef,
    private val reloadFormatNameOnSuccess: Boolean
) : () -> Unit {

    override fun invoke() {
        projectLoaded.element = true

        // refresh runs only when the project does not need reloading; either way, the shared flags
        // are then passed on.
        if (!order.project.mustReload)
            order.refresh()

        PageOrder.refreshWhenLoaded(formatsLoaded, moreFormatSectionsLoaded, restrictionsLoaded, templateLoaded, projectLoaded, order, error, reloadFormatNameOnSuccess)
    }
}
