/*
 * Dialog listener that does nothing. Since it holds no state, TeamMemberRemoveDialog reuses one
 * shared instance.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal class TeamMemberRemoveCancel : Lambda<Unit>(1), (DialogInterface) -> Unit {
    companion object {
        val instance = TeamMemberRemoveCancel()
    }

    override fun invoke(p1: DialogInterface) { }
}
