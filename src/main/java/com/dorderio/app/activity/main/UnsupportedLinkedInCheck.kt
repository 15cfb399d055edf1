/*
 * Predicate that passes each social target to
 * SchedulePostActivity.isUnsupportedLinkedInCompanyPage.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget

internal object UnsupportedLinkedInCheck : (SocialTarget) -> Boolean {
    override fun invoke(it: SocialTarget) = SchedulePostActivity.isUnsupportedLinkedInCompanyPage(it)
}
