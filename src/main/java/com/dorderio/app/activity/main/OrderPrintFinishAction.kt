/*
 * No-argument callback that closes the given activity by calling finish.
 */
package com.dorderio.app.activity.main

internal class OrderPrintFinishAction(
    private val activity: OrderPrintActivity
) : Function0<Unit> {
    override fun invoke() {
        activity.finish()
    }
}
