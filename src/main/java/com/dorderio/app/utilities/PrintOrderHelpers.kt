package com.dorderio.app.utilities

import android.widget.TextView
import app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod

object PrintOrderHelpers {
    /** Shows [order] sent by [shipping] in the confirmation's views, see [showOrderSummary]. */
    @JvmStatic
    fun bindPrintOrderViews(
        order: PrintOrder, shipping: ShippingMethod, tvCopies: TextView, tvProductPrice: TextView, tvDescription: TextView,
        tvShippingTime: TextView, tvShippingPrice: TextView, tvShippingMethod: TextView, tvPrice: TextView
    ) = showOrderSummary(order, shipping, tvCopies, tvProductPrice, tvDescription, tvShippingTime, tvShippingPrice, tvShippingMethod, tvPrice)
}
