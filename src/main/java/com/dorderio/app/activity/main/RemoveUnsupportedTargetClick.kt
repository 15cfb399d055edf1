/*
 * On a dialog click, drops every target that isUnsupportedLinkedInCompanyPage flags, both from
 * selectedTargets and through the activity's own removeAll.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal class RemoveUnsupportedTargetClick(private val activity: SchedulePostActivity) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        activity.selectedTargets.removeAll(UnsupportedLinkedInCheck)
        activity.removeAll(UnsupportedLinkedInCheckAlt)
    }
}
