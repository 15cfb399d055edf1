/*
 * Turns a map entry keyed by Long into its list of team members and drops the key. Because it
 * holds no state, one shared instance is kept.
 */
package com.dorderio.app.activity.main

import app.model.TeamMember
import kotlin.jvm.internal.Lambda

internal class EntryValuesMapper : Lambda<List<TeamMember>>(1), (Map.Entry<Long, List<TeamMember>>) -> List<TeamMember> {
    companion object {
        val instance = EntryValuesMapper()
    }

    override fun invoke(it: Map.Entry<Long, List<TeamMember>>) = it.value
}
