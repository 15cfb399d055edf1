/*
 * Logs the user out through the sign-in activity when invoked.
 */
package com.dorderio.app

import com.dorderio.app.utilities.logOut

internal class CompaniesFetchFailedCallback(private val signIn: SignIn) : () -> Unit {

    override fun invoke() {
        signIn.activity.logOut()
    }
}
