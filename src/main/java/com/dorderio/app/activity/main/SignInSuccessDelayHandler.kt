/*
 * Delayed callback that reports sign-in success by calling completion with true.
 */
package com.dorderio.app.activity.main

class SignInSuccessDelayHandler(private val completion: ((Boolean) -> Unit)) : () -> Unit {
    override fun invoke() {
        completion(true)
    }
}
