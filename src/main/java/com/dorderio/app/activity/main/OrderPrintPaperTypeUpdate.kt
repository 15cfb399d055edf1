/*
 * Order update callback that writes the captured paper type string onto the PrintOrder.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

internal class OrderPrintPaperTypeUpdate(
    private val option: String
) : Function1<PrintOrder, Unit> {
    override fun invoke(order: PrintOrder) {
        order.paperType = option
    }
}
