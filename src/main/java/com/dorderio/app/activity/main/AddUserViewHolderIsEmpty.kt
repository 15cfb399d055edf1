/*
 * Predicate that is true only for a zero-length email; a string of only spaces is not empty here.
 */
package com.dorderio.app.activity.main

internal object AddUserViewHolderIsEmpty : Function1<String, Boolean> {
    override fun invoke(email: String) = email.isEmpty()
}
