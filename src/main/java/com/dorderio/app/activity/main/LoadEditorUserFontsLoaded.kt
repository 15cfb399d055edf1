/*
 * Sets the shared user-fonts flag whether or not loading succeeded, then lets the editor check all
 * three flags, so either font callback may finish first.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

internal class LoadEditorUserFontsLoaded(
    private val loadedUserFonts: Ref.BooleanRef,
    private val activity: DesignEditorActivity,
    private val loadedUser: Ref.BooleanRef,
    private val loadedCompanyFonts: Ref.BooleanRef,
    private val passedInUrl: String
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        loadedUserFonts.element = true
        activity.checkAllReady(loadedUser, loadedUserFonts, loadedCompanyFonts, passedInUrl)
    }
}
