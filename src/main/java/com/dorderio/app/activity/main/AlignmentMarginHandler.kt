/*
 * Records each new margin from the (Int, Boolean) callback in the shared margin ref and reapplies
 * the current alignment with it; the Boolean is not read.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

internal class AlignmentMarginHandler(
    private val margin: Ref.IntRef,
    private val alignment: Ref.ObjectRef<DesignEditorActivity.Alignment?>,
    private val activity: DesignEditorActivity,
    private val relativeTo: Ref.ObjectRef<DesignEditorActivity.AlignRelativeTo?>
) : (Int, Boolean) -> Unit {
    override fun invoke(p1: Int, p2: Boolean) {
        margin.element = p1

        // Nothing is realigned until an alignment has been picked, but the margin is still stored.
        alignment.element?.let { alignment ->
            activity.alignSelection(alignment, relativeTo.element, p1)
        }
    }
}
