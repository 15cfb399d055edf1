/*
 * Marks the user as loaded whenever its Boolean callback fires, whatever the value, then asks the
 * activity to check whether all loading flags are set.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

internal class LoadEditorUserLoaded(
    private val loadedUser: Ref.BooleanRef,
    private val activity: DesignEditorActivity,
    private val loadedUserFonts: Ref.BooleanRef,
    private val loadedCompanyFonts: Ref.BooleanRef,
    private val passedInUrl: String
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        loadedUser.element = true
        activity.checkAllReady(loadedUser, loadedUserFonts, loadedCompanyFonts, passedInUrl)
    }
}
