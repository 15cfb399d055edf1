/*
 * Handles the server reply to moving a page in a PageOrder from position to targetPosition. A
 * "success" status keeps the local move, makes the selection follow it and refreshes the affected
 * rows. It then updates the project and posts an editor event. Any other reply shows the request
 * error and undoes the move in both project.pages and items.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import app.core.report
import app.network.NetworkResult
import org.json.JSONObject

private class PageOrderMoveCallback(val position: Int, val targetPosition: Int, val order: PageOrder) : (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(it: NetworkResult<JSONObject>) {
        if (it.result?.optString("status") == "success") {
            val min = minOf(position, targetPosition)
            val max = maxOf(position, targetPosition)

            order.run {
                when {
                    position == currentPage -> selectCurrentPage(targetPosition)
                    // Pages between the two positions shift by one step: moving page 5 to 2 pushes
                    // current page 3 to 4, and moving 2 to 5 pulls 3 to 2.
                    currentPage in min..max -> selectCurrentPage(currentPage + (if (position > targetPosition) 1 else -1))
                }

                notifyItemRangeChanged(min, max - min + 1)

                updateProject(true) {
                    Event(
                        "cmdEditorPageMoved",
                        integer = position,
                        integer2 = targetPosition
                    ).post(0L)

                    if (activity is ContainerActivity)
                        setProgressVisibility(8)
                }
            }
        } else {
            // Stays null unless the rollback itself throws. A throw is reported and ends in a
            // toast and closing the order.
            var error: Throwable? = null
            try {
                order.showRequestError()
                // Move the page back to where it was before the failed request
                order.run {
                    project.pages.add(position, project.pages.removeAt(targetPosition))
                    items.add(position, items.removeAt(targetPosition))
                    notifyItemMoved(adapterPositionOf(targetPosition), adapterPositionOf(position))
                }
            } catch (e: Throwable) {
                error = e
                report(6, e)
            }

            if (error != null) {
                order.showFragmentToast(R.string.terrible_failure)
                order.close()
            }

            if (order.activity is ContainerActivity)
                order.setProgressVisibility(8)
        }
    }
}
