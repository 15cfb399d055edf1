/*
 * Collects payment for a print order, either by card through a Stripe card widget or through
 * Google Pay, and can take a separate billing address using the address form inherited from
 * OrderPrintAddressActivity. onCreate picks and registers the Stripe key before the parent's
 * onCreate runs, then restores the chosen payment method. onRestoreState checks that the order has
 * the data it needs, wires the buttons and fills the order summary. Submitting runs
 * validateAndSubmitAddress and then proceedWithShippingMethod, which starts either Google Pay or
 * card submission. Card tokens reach preparePayment through onSuccess or handleToken, and
 * isPaymentValid opens the confirmation screen once the result carries an id.
 */
package com.dorderio.app.activity.main

import app.callbacks2.Analytics
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.selectPaymentMethod
import com.dorderio.app.utilities.jo
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toJsonString
import com.dorderio.core.view.AutoCompleteEditText
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import app.dialogs.ServerUrls
import app.core.AppLogger
import app.display.ResourceHelper
import app.model.Address
import app.model.PrintOrder
import com.dorderio.app.utilities.launchActivity
import org.json.JSONObject
import com.dorderio.app.utilities.showOrderSummary

/**
 * supportsGooglePay is null until the config loads. If the print config has no google_pay_enabled
 * flag, Google Pay counts as enabled only outside production and staging, and even then the getter
 * returns the stored field, which starts as null.
 */
class OrderPrintPaymentActivity : OrderPrintAddressActivity(), GooglePay {
    // Unknown until the config is loaded; false when Google Pay is disabled for print
    override var supportsGooglePay: Boolean? = null
        get() = if (Dorderio.config == null) null
        else if (Dorderio.config?.optJSONObject("print")
                ?.optBoolean("google_pay_enabled", !ServerUrls.isProduction && !ServerUrls.isStaging) == true) field
        else false
    /**
     * The progress view in this layout serves as the payment view.
     */
    override val paymentView: View?
        get() = findViewById(R.id.progressMain)
    override lateinit var walletClient: GooglePay.GooglePayClient
    override val productId = "Print"
    /**
     * The quote's product price plus the shipping price, for example 12.5 + 3.0 = 15.5. A missing
     * shipping method adds 0, and a missing quote gives null.
     */
    override val price
        get() = order.quote?.productPrice?.toDouble()?.let { it + (shippingMethod?.price ?: 0.0) }
    override val currency: String?
        get() = order.quote?.currency
    override val paymentMethodName
        get() = paymentMethod.key
    override val itemId
        get() = "print_size_${order.paperSize}_paper_${order.paperType}_coating_${order.coatingType}"
    override val isAutoFillEnabled = true

    /**
     * While false, the shipping address is reused for billing and the address form stays hidden.
     * It becomes true once the user chooses to enter a billing address, and it is kept in the
     * saved state.
     */
    private var billingAddressDifferent = false

    /**
     * The setter touches views directly, so it must only be assigned after the layout exists. The
     * CARD default reaches the views only when onCreate assigns it again.
     */
    var paymentMethod: PaymentMethod = PaymentMethod.CARD
        set(value) {
            field = value

            findViewById<TextInputEditText>(R.id.etPaymentMethod).run {
                setText(value.text)
            }

            findViewById<TextInputLayout>(R.id.tilPaymentMethod).run {
                setStartIconDrawable(value.iconId)
                setStartIconTintList(when (value) {
                    PaymentMethod.CARD -> ColorStateList.valueOf(ResourceHelper.getColorResource(this@OrderPrintPaymentActivity, R.color.iconActive))
                    // Google methods keep the icon's own colours, so no tint is applied.
                    PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> null
                })
            }

            findViewById<CardMultilineWidget>(R.id.cardInput).apply {
                visibility = if (value == PaymentMethod.CARD) View.VISIBLE else View.GONE
            }

            // With card payment, the address fields move on to the card widget. Otherwise the
            // postcode or address is the last input, so it shows Done.
            val imeAction = if (value == PaymentMethod.CARD) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE

            findViewById<AutoCompleteEditText>(R.id.etAddress).run {
                imeOptions = imeAction
            }
            findViewById<TextInputEditText>(R.id.etPostcode).run {
                imeOptions = imeAction
            }

            // For card payment the IME listeners are removed, so finishing the address fields
            // cannot submit before card details are entered.
            if (value == PaymentMethod.CARD) {
                findViewById<AutoCompleteEditText>(R.id.etAddress).setOnEditorActionListener(null)
                findViewById<TextInputEditText>(R.id.etPostcode).setOnEditorActionListener(null)
            } else {
                findViewById<AutoCompleteEditText>(R.id.etAddress).onImeAction { validateAndSubmitAddress() }
                findViewById<TextInputEditText>(R.id.etPostcode).onImeAction { validateAndSubmitAddress() }
            }
        }

    /**
     * The same step number is also returned as topMargin.
     */
    private val stepNumber = 4

    override val topMargin: Int?
        get() = stepNumber

    override val cardWidget: CardMultilineWidget
            get() = findViewById<CardMultilineWidget>(R.id.cardInput)

    override val isCvcLastField: Boolean
        get() = false

    override val allowGooglePay: Boolean
        get() = true

    override val toolbarActivity: ToolbarActivity
        get() = this

    override val layoutId = R.layout.activity_order_print_payment

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is passed on to handleActivityResult after the default handling.
        handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is read before super.onCreate, so the flag is already restored when the parent's
        // creation steps run.
        billingAddressDifferent = savedInstanceState?.getBoolean("DIFFERENT_BILLING_ADDRESS") == true

        // Production and staging use the live key, and every other server uses the test key.
        val key = ResourceHelper.getStringResource(
            if (ServerUrls.isProduction || ServerUrls.isStaging) R.string.print_stripe_key_live
            else R.string.print_stripe_key_test
        )

        PaymentConfiguration.init(this, key)

        // When the key changes, the cached jsonFactory is cleared so nothing built for the
        // previous key is reused.
        if (key != GooglePay.GooglePayState.stripeKey) {
            GooglePay.GooglePayState.stripeKey = key
            GooglePay.GooglePayState.jsonFactory = null
        }

        super.onCreate(savedInstanceState)

        setupGooglePay(savedInstanceState, this)

        // The saved ordinal indexes PaymentMethod.values(), so the enum order must not change
        // between saving and restoring. With no saved state, the current default is reassigned,
        // which runs the setter and syncs the views.
        val method = savedInstanceState?.getInt("PAYMENT_METHOD")?.let { PaymentMethod.values()[it] } ?: paymentMethod
        paymentMethod = method

        // The analytics event is logged only on first creation, not on recreation.
        if (savedInstanceState == null)
            Analytics.logSimpleEvent("Order print payment")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveCardState(outState)
        outState.putInt("PAYMENT_METHOD", paymentMethod.ordinal)
        outState.putBoolean("DIFFERENT_BILLING_ADDRESS", billingAddressDifferent)
    }

    override fun applyAddressToOrder(order: PrintOrder, address: Address) {
        // On this screen an address entered in the form becomes the order's billing address, not
        // its shipping address.
        order.setBillingAddressId(address.id)
    }

    /**
     * The billing button calls this with null, which replaces the address with
     * buildDefaultAddress(). Otherwise the selected address's id is copied onto the current
     * address.
     */
    override fun onAddressSelected(selectedAddress: Address?) {
        billingAddressDifferent = true

        address?.id = selectedAddress?.id
        if (selectedAddress == null)
            address = buildDefaultAddress()

        if (enteringFullAddress)
            findViewById<TextInputLayout>(R.id.tilPhoneNumber).visibility = View.VISIBLE

        findViewById<FrameLayout>(R.id.flAddress).visibility = View.VISIBLE
        findViewById<Button>(R.id.bEnterFullAddress).visibility = View.VISIBLE
        findViewById<Button>(R.id.bEnterBillingAddress).visibility = View.GONE
    }

    override fun onOrderAddressChanged(address: Address) {
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)
        setupCardForm(savedInstanceState)

        // Payment cannot go on without a shipping method, or without an address when billing
        // reuses it. The missing item is logged, an error is shown and the screen closes.
        if ((address == null && !billingAddressDifferent) || shippingMethod == null) {
            if (address == null && !billingAddressDifferent)
                AppLogger.logError(Exception("Address null in order print payment"))
            if (shippingMethod == null)
                AppLogger.logError(Exception("Shipping method null in order print payment"))
            showRequestError()
            finish()
            return
        }

        // The address is loaded only on a fresh start, so a restored form keeps its saved
        // contents.
        if (savedInstanceState == null) {
            loadAddress()
        }

        findViewById<TextInputLayout>(R.id.tilPhoneNumber).visibility = if (billingAddressDifferent && enteringFullAddress) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flAddress).visibility = if (billingAddressDifferent) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.bEnterFullAddress).visibility = if (billingAddressDifferent) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.bEnterBillingAddress).visibility = if (billingAddressDifferent) View.GONE else View.VISIBLE

        findViewById<Button>(R.id.bEnterBillingAddress).setOnClickListener {
            onAddressSelected(null)
        }

        // The listener consumes every touch, so the field never takes focus or opens a keyboard.
        // The picker opens on ACTION_UP and is tagged with hashCode(), so only this instance
        // accepts the reply.
        findViewById<TextInputEditText>(R.id.etPaymentMethod).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) selectPaymentMethod(this, hashCode(), paymentMethod)
            true
        }

        findViewById<Button>(R.id.bOrder).setOnClickListener { validateAndSubmitAddress() }

        showOrderSummary(
            order,
            shippingMethod!!,
            findViewById<TextView>(R.id.tvCopies),
            findViewById<TextView>(R.id.tvProductPrice),
            findViewById<TextView>(R.id.tvDescription),
            findViewById<TextView>(R.id.tvShippingTime),
            findViewById<TextView>(R.id.tvShippingPrice),
            findViewById<TextView>(R.id.tvShippingMethod),
            findViewById<TextView>(R.id.tvPrice)
        )
    }

    public override fun onEventMainThread(event: Event) {
        // A cmdExecuteAction event changes the method only when its number matches this activity's
        // hashCode(). Every other command goes to the parent.
        when (event.command) {
            "cmdExecuteAction" ->
                if (event.number == hashCode())
                    paymentMethod = event.data as PaymentMethod
            else ->
                super.onEventMainThread(event)
        }
    }

    fun submitPayment() = validateAndSubmitAddress()

    override fun validateAndSubmitAddress() {
        // If a different billing address is used, the parent validates the form. Otherwise the
        // stored address and shipping method go straight on, and nothing happens if either is
        // null.
        if (billingAddressDifferent) {
            super.validateAndSubmitAddress()
        } else if (address != null && shippingMethod != null) {
            proceedWithShippingMethod(address!!, shippingMethod!!)
        }
    }

    override fun proceedWithShippingMethod(address: Address, shippingMethod: ShippingMethod) {
        this.address = address
        this.shippingMethod = shippingMethod

        // Without a uid the order reference built in preparePayment cannot be formed. The order
        // and the chosen shipping method are reported instead, and no payment starts.
        if (shippingMethod.uid == null) {
            sendPaymentRequest(
                "print_api", "missing_print_order_uid",
                JSONObject(order.toJsonString())
                    .put("user_selected_shipping_method", JSONObject(shippingMethod.toJsonString()))
            )
        } else {
            when (paymentMethod) {
                PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY ->
                    requestPaymentData(order.id!!, address.country!!)
                // The card token comes back through onSuccess or handleToken, and both call
                // preparePayment.
                PaymentMethod.CARD ->
                    cardWidget.submitCard()
                else -> {}
            }
        }
    }

    override fun checkIsReadyToPay() {
        findViewById<TextInputLayout>(R.id.tilPaymentMethod).visibility = View.VISIBLE
        // The payment method picker is shown once Google Pay is ready. The method switches to
        // Google Pay only while cardWidget.tag is null.
        if (cardWidget.tag == null)
            paymentMethod = PaymentMethod.GOOGLE_PAY
    }

    override fun selectPaymentMethod(method: PaymentMethod) {
        // Skipping an unchanged value avoids rerunning the setter's view updates.
        if (method != paymentMethod)
            paymentMethod = method
    }

    override fun isPaymentValid(joResult: JSONObject?, joParams: JSONObject): Boolean {
        // A result without an id is reported and treated as a failed payment. With an id, the
        // confirmation screen receives the id, the order and the shipping method as JSON, and
        // cmdCancelPrintFlow is posted.
        val id = joResult?.stringOrNull("id")
        if (id == null) {
            sendPaymentRequest("print_api", "missing_payment_confirmation_id", joResult)
            return false
        }

        launchActivity(
            this,
            OrderPrintConfirmationActivity::class.java,
            arrayOf(
                "item" to id,
                "argPrintOrder" to order.toJsonString(),
                "argPrintShippingMethod" to shippingMethod!!.toJsonString()
            )
        )
        Event("cmdCancelPrintFlow").post(0L)
        return true
    }

    override fun preparePayment(message: String?, declineCode: String?) {
        // The order reference joins the order id and the shipping uid, for example order 42 with
        // uid 7 gives "42-7".
        startPayment(message, declineCode, jo().put("order", "${order.id}-${shippingMethod!!.uid}"), paymentMethod)
    }

    override fun onSuccess(result: Token) {
        preparePayment(result.id)
    }

    override fun handleToken(token: Token) {
        preparePayment(token.id)
    }

    companion object {
        const val DEFAULT_INT = 0
    }
}
