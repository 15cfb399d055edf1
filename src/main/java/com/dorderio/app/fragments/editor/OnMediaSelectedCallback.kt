/*
 * Receives the result of a media selection. It closes the progress dialog, then does one of three
 * things: replaces the item matching currentItem, adds or removes the returned part, or shows a
 * toast for an error or a cancellation.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class OnMediaSelectedCallback(
    private val heavyProcessing: Ref.BooleanRef,
    private val parts: VideoParts,
    private val replace: Boolean,
    private val currentItem: VideoPart
) : Function2<VideoPart?, Throwable?, Unit> {

    override fun invoke(part: VideoPart?, e: Throwable?) {
        // Remove the dismiss listener before the progress dialog is dismissed
        val dialog = parts.dialog
        if (heavyProcessing.element && dialog != null)
            dialog.setOnDismissListener(null)

        parts.dismissProgress()

        if (part != null && replace) {
            // Views refresh only when a matching item was actually replaced; if nothing matched,
            // nothing happens.
            if (parts.replaceItemWhere(part, ItemMatch(currentItem))) {
                parts.updateParts(true)

                if (parts.isViewCreated) {
                    parts.notifyDataChanged()
                }
            }
        } else if (part != null) {
            // The position is the part's index in project.parts minus headerCount; a part missing
            // from that list gives -1 minus headerCount.
            parts.addOrRemoveItem(parts.project.parts.indexOf(part) - parts.headerCount, part)

            if (parts.isViewCreated) {
                parts.refreshDurations()
                parts.notifyDataChanged()
            }
        } else {
            // No part and no error means the request was cancelled; an IOException is reported as
            // a missing file.
            if (e is IOException)
                parts.showFragmentToast(R.string.the_selected_file_seems_to_be_missing)
            else if (e != null)
                parts.activity.toastCantProcessRequest()
            else
                parts.showFragmentToast(R.string.request_cancelled)
        }
    }
}
