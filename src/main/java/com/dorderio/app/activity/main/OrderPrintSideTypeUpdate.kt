/*
 * Order update callback that writes the captured side type string onto the PrintOrder.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

internal class OrderPrintSideTypeUpdate(
    private val option: String
) : Function1<PrintOrder, Unit> {
    override fun invoke(order: PrintOrder) {
        order.sideType = option
    }
}
