/*
 * Order update callback that applies every non-null preset option to a PrintOrder and leaves the
 * other fields unchanged.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

internal class OrderPrintSingleOptionsUpdate(
    private val updateWithSingleCountryCode: String?,
    private val updateWithSinglePaperSize: String?,
    private val updateWithSinglePaperType: String?,
    private val updateWithSingleCoatingType: String?,
    private val updateWithSingleSideType: String?,
    private val updateWithFixedCopies: Int?
) : Function1<PrintOrder, Unit> {
    override fun invoke(order: PrintOrder) {
        // Unlike OrderPrintCountryUpdate, a new country here does not clear paper, coating or
        // side. If only updateWithFixedCopies is 2, only copies changes.
        updateWithSingleCountryCode?.let { order.countryCode = it }
        updateWithSinglePaperSize?.let { order.paperSize = it }
        updateWithSinglePaperType?.let { order.paperType = it }
        updateWithSingleCoatingType?.let { order.coatingType = it }
        updateWithSingleSideType?.let { order.sideType = it }
        updateWithFixedCopies?.let { order.copies = it }
    }
}
