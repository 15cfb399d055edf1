/*
 * Predicate that is true for any social target equal, by ==, to the captured one.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget

internal class IsSameTarget(private val target: SocialTarget) : (SocialTarget) -> Boolean {
    override fun invoke(p1: SocialTarget) = p1 == target
}
