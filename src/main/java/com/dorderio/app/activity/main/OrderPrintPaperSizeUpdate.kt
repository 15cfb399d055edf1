/*
 * Order update callback that writes the captured paper size string onto the PrintOrder.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

internal class OrderPrintPaperSizeUpdate(
    private val option: String
) : Function1<PrintOrder, Unit> {
    override fun invoke(order: PrintOrder) {
        order.paperSize = option
    }
}
