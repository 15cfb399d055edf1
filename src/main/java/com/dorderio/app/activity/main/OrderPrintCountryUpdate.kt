/*
 * Order update callback that sets the country code on a PrintOrder.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

internal class OrderPrintCountryUpdate(
    private val countryCode: String
) : Function1<PrintOrder, Unit> {
    override fun invoke(order: PrintOrder) {
        order.countryCode = countryCode
        // A country change clears paper type, coating and side, but keeps paper size and copies.
        order.paperType = null
        order.coatingType = null
        order.sideType = null
    }
}
