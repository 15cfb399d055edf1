/*
 * Keeps posts whose target accounts all lack scheduling.
 */
package com.dorderio.app.utilities

import app.model.ScheduledPost

object ScheduledPostFilter : (ScheduledPost) -> Boolean {

    override fun invoke(it: ScheduledPost) = it.targetAccounts.none { account -> account.network.isSchedulingEnabled }
}
