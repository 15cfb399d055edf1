/*
 * Order update callback that sets copies on a PrintOrder; a null value is written as is.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

internal class OrderPrintNullableCopiesUpdate(
    private val copies: Int?
) : Function1<PrintOrder, Unit> {
    override fun invoke(order: PrintOrder) {
        order.copies = copies
    }
}
