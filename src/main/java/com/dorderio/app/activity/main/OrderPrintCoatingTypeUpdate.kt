/*
 * Order update callback that writes the captured coating type string onto the PrintOrder.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

internal class OrderPrintCoatingTypeUpdate(
    private val option: String
) : Function1<PrintOrder, Unit> {
    override fun invoke(order: PrintOrder) {
        order.coatingType = option
    }
}
