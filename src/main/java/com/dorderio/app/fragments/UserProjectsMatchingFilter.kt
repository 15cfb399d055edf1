/*
 * Predicate that matches campaigns equal to the given project by equals.
 */
package com.dorderio.app.fragments

import app.model.Campaign

class UserProjectsMatchingFilter(
    private val project: Campaign
) : (Campaign) -> Boolean {
    override fun invoke(_item: Campaign) =
        _item == project
}
