package com.dorderio.app.activity.main

/**
 * This stateless singleton is shared by every restrictions request.
 */
object GetRestrictionsErrorHandler : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        // Failures to read the restrictions are ignored
    }
}
