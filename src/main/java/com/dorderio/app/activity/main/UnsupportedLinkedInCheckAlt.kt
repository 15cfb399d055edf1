/*
 * Predicate that returns SchedulePostActivity.isUnsupportedLinkedInCompanyPage for the given
 * social target.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget

internal object UnsupportedLinkedInCheckAlt : (SocialTarget) -> Boolean {
    override fun invoke(it: SocialTarget) = SchedulePostActivity.isUnsupportedLinkedInCompanyPage(it)
}
