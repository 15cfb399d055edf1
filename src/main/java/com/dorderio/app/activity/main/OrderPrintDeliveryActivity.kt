/*
 * Runs the delivery step of a print order, where the user picks a shipping method for the quoted
 * order and continues to payment. onOrderAddressChanged rebuilds two parallel view lists, radio
 * buttons in rgShippingMethods and price labels in llShippingPrices, so that child i of each
 * matches entry i of order.options.shipping. It also preselects a method and shows the total. The
 * continue button and submit pass the chosen address and method to proceedWithShippingMethod,
 * which opens the payment screen with JSON extras. onCreate sets the Stripe key before any payment
 * step.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.core.view.get
import androidx.core.view.isVisible
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.getCurrencyFormat
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.jsonToObject
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.stripe.android.PaymentConfiguration
import kotlinx.android.synthetic.main.activity_order_print_delivery.*
import com.dorderio.app.utilities.createIntent
import app.model.Address
import app.model.PrintOrder
import app.display.getQuantityStringWithArgs
import app.display.getStringResource
import app.display.getStringWithArgs

/**
 * Inherits address handling and adds shipping selection; order, address and shippingMethod are
 * shared state that the handlers below both read and write.
 */
class OrderPrintDeliveryActivity : OrderPrintAddressActivity() {

    companion object {
        /**
         * Index checked when neither the previous selection nor the cheapest-price search yields
         * one.
         */
        const val defaultIndex = 0
    }

    override val layoutId: Int get() = R.layout.activity_order_print_delivery

    override fun onOrderAddressChanged(address: Address) {
        order.quote.let { quote ->
            if (quote == null) {
                llEstimate.isVisible = false
                rgShippingMethods.removeAllViews()
                llShippingPrices.removeAllViews()
                bContinue.isEnabled = enteringFullAddress
            } else {
                val currencyFormat = getCurrencyFormat(quote.currency)
                // The first total uses the quote's own shipping price, e.g. 20 + 4.5 gives 24.5
                // formatted; a null productPrice leaves the text null.
                tvTotal.text = quote.productPrice?.let { currencyFormat.format(it.toDouble() + (quote.shippingPrice ?: 0.0)) }
                llEstimate.isVisible = true
                // False when options, shipping or the list itself is null or empty.
                val hasMethods = order.options?.shipping?.isNotEmpty() ?: false

                if (hasMethods) {
                    // Existing rows are reused; surplus rows are removed from the front of both
                    // containers together, e.g. 5 rows and 3 methods removes two pairs.
                    while (rgShippingMethods.childCount > order.options!!.shipping.size) {
                        rgShippingMethods.removeViewAt(0)
                        llShippingPrices.removeViewAt(0)
                    }

                    while (rgShippingMethods.childCount < order.options!!.shipping.size) {
                        // The generated radio id is kept in the local id, which the price row's
                        // click listener checks.
                        val id = rgShippingMethods.inflateLayout(R.layout.item_shipping_method).apply {
                            id = View.generateViewId()
                            rgShippingMethods.addView(this)
                        }.id

                        llShippingPrices.inflateLayout(R.layout.item_shipping_method_price).apply {
                            this.id = View.generateViewId()
                            // Tapping a price selects the matching shipping method
                            setOnClickListener { rgShippingMethods.check(id) }
                            llShippingPrices.addView(this)
                        }
                    }

                    // Rebuilt on every call so that a checked view id resolves to the current
                    // method object.
                    val viewIdsToShippingMethods = SparseArray<ShippingMethod>()

                    order.options!!.shipping.forEachIndexed { i, method ->
                        val days = if (method.maxDays != null && method.minDays != null && method.maxDays != method.minDays)
                            R.plurals.p_d2_to_d1_days.getQuantityStringWithArgs(method.maxDays!!, method.minDays!!)
                        else
                            R.plurals.p_days.getQuantityStringWithArgs(method.maxDays ?: method.minDays ?: 0)

                        // Names the method when it has a name, else uses a generic shipping label
                        // with the days.
                        rgShippingMethods[i].apply {
                            viewIdsToShippingMethods.put(id, method)
                            (this as TextView).text = method.name?.let { name -> getStringWithArgs(R.string.s1_s2_in_brackets, name, days) }
                                ?: getStringWithArgs(R.string.shipping_s_in_brackets, days)
                        }
                        llShippingPrices[i].apply {
                            (this as TextView).text = method.price?.let { currencyFormat.format(it) }
                        }
                    }

                    // Replaces any earlier listener; the total now uses the checked method's price
                    // instead of the quote's. An id missing from the map, such as -1, gives a null
                    // method and a total of the product price alone.
                    rgShippingMethods.setOnCheckedChangeListener { _, checkedId ->
                        shippingMethod = viewIdsToShippingMethods[checkedId]
                        tvTotal.text = quote.productPrice?.let { currencyFormat.format(it.toDouble() + (shippingMethod?.price ?: 0.0)) }
                    }

                    var checkedIndex = -1

                    // Matched by id, not identity, because the method objects may be new instances
                    // after a refresh.
                    shippingMethod?.let { sm ->
                        checkedIndex = order.options!!.shipping.indexOfFirst { it.id == sm.id }
                    }

                    // Without a previous selection, preselect the cheapest method
                    if (checkedIndex < 0)
                        // Missing prices count as Double.MAX_VALUE, so prices 7, null, 4 pick
                        // index 2.
                        checkedIndex = order.options!!.shipping.indexOf(order.options!!.shipping.minByOrNull { it.price?.toDouble() ?: Double.MAX_VALUE })

                    if (checkedIndex < 0)
                        checkedIndex = defaultIndex

                    // Clearing first makes the following check fire the listener even when the
                    // same id was already checked, so shippingMethod and the total are refreshed;
                    // the previous selection was read above, before this reset it.
                    rgShippingMethods.clearCheck()
                    rgShippingMethods.check(rgShippingMethods[checkedIndex].id)

                    bContinue.isEnabled = true
                } else {
                    rgShippingMethods.removeAllViews()
                    llShippingPrices.removeAllViews()
                    bContinue.isEnabled = enteringFullAddress
                }
            }
        }
    }

    override fun onAddressSelected(address: Address?) {}

    /**
     * The same address id is used for both recipient and billing.
     */
    override fun applyAddressToOrder(order: PrintOrder, address: Address) = with(order) {
        recipientAddressId = address.id
        setBillingAddressId(address.id)
    }

    override fun setFullAddressMode(enable: Boolean) {
        // Matches the enable rule of onOrderAddressChanged: full-address mode, or a quote with at
        // least one shipping method.
        bContinue.isEnabled = enable || (order.quote != null && order.options?.shipping?.isNotEmpty() ?: false)
    }

    override fun proceedWithShippingMethod(address: Address, method: ShippingMethod) {
        // Logs the method's fields as a string map without promise_uid; if that conversion yields
        // null, a placeholder entry is logged.
        Analytics.logEvent("Print with shipping", method.toJsonString().jsonToObject<MutableMap<String, String>>()?.apply { remove("promise_uid") }
            ?: mapOf("method" to "deserialization_error"))
        // The order, address and method travel as JSON strings under request code 9002.
        startActivityForResult(createIntent(this, OrderPrintPaymentActivity::class.java,
            "argPrintOrder" to order.toJsonString(),
            "argPrintAddress" to address.toJsonString(),
            "argPrintShippingMethod" to method.toJsonString()
        ), 9002)
    }

    fun submit() {
        val currentAddress = address
        val method = shippingMethod
        // Same guard as the continue button: nothing happens until both an address and a method
        // are set.
        if (currentAddress != null && method != null) proceedWithShippingMethod(currentAddress, method)
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)
        bContinue.setOnClickListener {
            val currentAddress = address
            val method = shippingMethod
            if (currentAddress != null && method != null) proceedWithShippingMethod(currentAddress, method)
        }
        // A known address redraws the shipping options; otherwise existing addresses are loaded.
        address?.let { onOrderAddressChanged(it) }
            ?: run {
                startAddressLoading()
                fetchExistingAddresses(null)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Logged only on first creation, not when the activity is recreated from saved state.
        if (savedInstanceState == null)
            Analytics.logSimpleEvent("Order print delivery")

        // The live key is used when either flag is set, the test key otherwise
        val stripeKey = getStringResource(
            if (!AppConfig.isRelease && !AppConfig.isLive) R.string.print_stripe_key_test else R.string.print_stripe_key_live
        )
        PaymentConfiguration.init(this, stripeKey)
        // jsonFactory is cleared only when the key differs, so it is not kept across a key change.
        if (GooglePay.GooglePayState.stripeKey != stripeKey) {
            GooglePay.GooglePayState.stripeKey = stripeKey
            GooglePay.GooglePayState.jsonFactory = null
        }
    }

}
