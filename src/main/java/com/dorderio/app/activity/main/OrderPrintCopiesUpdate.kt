/*
 * Callback that sets a PrintOrder's copies to the count given at construction.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

internal class OrderPrintCopiesUpdate(private val copies: Int) : (PrintOrder) -> Unit {
    override fun invoke(order: PrintOrder) {
        order.copies = copies
    }
}
