package com.dorderio.app.activity.main

internal class OrderPrintActivityRequestOrder21(
    private val activity: OrderPrintActivity
) : Function0<Unit> {
    override fun invoke() {
        // Closes the activity; no result is set here.
        activity.finish()
    }
}
