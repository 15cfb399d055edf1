/*
 * Sets the shared company-fonts flag whether or not loading succeeded, then lets the editor check
 * whether the user, user-font and company-font flags are all set.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

internal class LoadEditorCompanyFontsLoaded(
    private val loadedCompanyFonts: Ref.BooleanRef,
    private val activity: DesignEditorActivity,
    private val loadedUser: Ref.BooleanRef,
    private val loadedUserFonts: Ref.BooleanRef,
    private val passedInUrl: String
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        loadedCompanyFonts.element = true
        activity.checkAllReady(loadedUser, loadedUserFonts, loadedCompanyFonts, passedInUrl)
    }
}
