/*
 * Runs a card payment flow on a Stripe CardMultilineWidget: it sets up the form, fills in a masked
 * saved card, and then either reuses that card's id or turns the typed card into a token. The
 * widget's tag holds the saved card id, and each field's tag holds the text it showed when filled,
 * so submitCard reuses the id only while all three texts still match their tags. saveCardState
 * writes these tags under the same bundle keys that setupCardForm reads back, so the filled card
 * survives recreation. Both routes end in preparePayment, and token errors come back through
 * onError.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.model.CardInfo
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.cardPayment
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showViewToast
import com.dorderio.core.util.toObject
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.core.exception.StripeException
import com.stripe.android.exception.CardException
import com.stripe.android.model.CardBrand
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import com.stripe.android.view.StripeEditText
import app.core.logError
import app.core.logThrowable
import org.json.JSONObject
import app.display.dpToPxInt
import app.display.getString
import app.dialogs.ServerUrls
import app.callbacks2.Analytics
import app.callbacks2.ItemListTypeToken
import com.dorderio.app.utilities.clearErrorState
import java.util.Calendar
import java.util.UUID

/**
 * Implementers supply the widget, layout settings and payment hooks, and get Stripe token results
 * through the ApiResultCallback methods.
 */
interface Stripe : PaymentHandler, ApiResultCallback<Token> {

    /**
     * When true, the CVC field gets IME_ACTION_DONE so the keyboard finishes on it; otherwise its
     * IME action is left as the widget set it.
     */
    val isCvcLastField: Boolean

    /**
     * Given in dp and turned into pixels with dpToPxInt; null leaves both rows' margins untouched.
     */
    val topMargin: Int?

    val isAutoFillEnabled: Boolean

    /**
     * setupCardForm asserts this is non-null with !!, while the other methods skip their work when
     * it is null.
     */
    val cardWidget: CardMultilineWidget?

    fun selectPaymentMethod(method: PaymentMethod)

    /**
     * Gives preparePayment a fresh token id, the same entry point submitCard uses with a saved
     * card id.
     */
    fun handleToken(token: Token) = preparePayment(token.id)

    /**
     * A missing price is reported as -1.0 and the currency is always "USD".
     */
    override fun logCheckoutStart(isUpgradeOrUpscale: Boolean) =
            Analytics.logPurchase(isUpgradeOrUpscale, paymentMethodName, this.itemId, price ?: -1.0, "USD", productId)

    override fun logCheckoutComplete() =
            Analytics.logBeginCheckout(paymentMethodName, this.itemId, price ?: -1.0, "USD", productId)

    /**
     * Call this after the widget is in place; with a null bundle every tag becomes null, so no
     * saved card is treated as filled.
     */
    fun setupCardForm(savedInstanceState: Bundle?) {
        cardWidget!!.apply {
            val etCardNumber = findViewById<StripeEditText>(R.id.et_card_number)
            val etExpiry = findViewById<StripeEditText>(R.id.et_expiry)
            val etCvc = findViewById<StripeEditText>(R.id.et_cvc)

            // Stores the three field references in cardPayment's textField slots.
            cardPayment.textField.cardNumber.set(etCardNumber)
            cardPayment.textField.expiration.set(etExpiry)
            cardPayment.textField.cvc.set(etCvc)

            // Restore the prefilled card from the saved state
            tag = savedInstanceState?.getString("PREFILLED_CARD_ID")
            etCardNumber.tag = savedInstanceState?.getString("PREFILLED_CARD_NUMBER")
            etExpiry.tag = savedInstanceState?.getString("PREFILLED_EXPIRY")
            etCvc.tag = savedInstanceState?.getString("PREFILLED_CVC")

            setShouldShowPostalCode(false)
            etCardNumber.imeOptions = EditorInfo.IME_ACTION_NEXT
            if (isCvcLastField)
                etCvc.imeOptions = EditorInfo.IME_ACTION_DONE

            // Apply the top margin to the two rows
            topMargin?.let {
                // Converted once and applied to both rows, e.g. 8 dp becomes 8 × screen density
                // pixels.
                val topMargin = it.dpToPxInt()

                findViewById<View>(R.id.tl_card_number).apply {
                    // The cast needs MarginLayoutParams from the parent layout; any other params
                    // type throws ClassCastException.
                    val params = layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = topMargin
                    requestLayout()
                }

                findViewById<View>(R.id.second_row_layout).apply {
                    val params = layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = topMargin
                    requestLayout()
                }
            }

            // With no activity, the layout setup above still holds but the autofill step is
            // skipped.
            val activity = toolbarActivity ?: return
            val key = PaymentConfiguration.getInstance(activity).publishableKey

            if (isAutoFillEnabled) {
                runAfterDelay {
                    if (etCardNumber.trimmedText.isEmpty()) {
                        // The loading view stays visible until the request's callback hides it.
                        // The gateway path segment comes from matching the publishable key against
                        // the live string resources (production or staging) or the test ones; a
                        // key that matches neither falls back to the flavor.
                        paymentView?.setVisibilityOverridable(View.VISIBLE)

                        // Load the customer's saved cards from the gateway matching the publishable key
                        FirestarterK<JSONObject>(toolbarActivity, "payment/gateway/stripe/${when (key) {
                            getString(if (ServerUrls.isProduction || ServerUrls.isStaging) R.string.print_stripe_key_live else R.string.print_stripe_key_test) -> "print"
                            getString(if (ServerUrls.isProduction || ServerUrls.isStaging) R.string.license_stripe_key_live else R.string.license_stripe_key_test) -> "sing-shutter"
                            else -> if (isPdfFlavor) "pdf" else "dorderio"
                        }}/customer/info", baseUrl = ServerUrls.baseUrl) { result ->
                            paymentView?.setVisibilityOverridable(View.GONE)
                            // The empty check runs again because the user may have typed a number
                            // while the request was in flight; a null result fills nothing.
                            if (result.result != null && etCardNumber.trimmedText.isEmpty()) {
                                try {
                                    // A missing "cards" array gives null, and the form is left
                                    // empty.
                                    val cards: List<CardInfo>? = (result.result as JSONObject).optJSONArray("cards")?.toString()?.toObject(ItemListTypeToken())
                                    val defaultCardId: String? = (result.result as JSONObject).optStringOrNull("default_source")
                                    if (cards != null) {
                                        // The default card wins when its id matches, e.g.
                                        // default_source "b" with cards [a, b] picks b; with no
                                        // match or no default, the first card is used.
                                        val card = cards.firstOrNull { defaultCardId != null && it.id == defaultCardId } ?: cards.firstOrNull()
                                        if (card != null) {
                                            // Brand is matched by display name ignoring case, with
                                            // CardBrand.fromCode as the fallback.
                                            val brand = CardBrand.values().firstOrNull { card.brand?.run { equals(it.displayName, true) } ?: false } ?: CardBrand.fromCode(card.brand)

                                            // Only populate a valid card
                                            val calendar = Calendar.getInstance()
                                            val thisYear = calendar.get(Calendar.YEAR)
                                            // Calendar.MONTH counts from zero, hence the +1; a
                                            // card expiring in the current month passes (6 <= 6),
                                            // one that expired last month fails (6 <= 5 is false).
                                            val thisMonth = calendar.get(Calendar.MONTH) + 1
                                            if (thisYear < card.expYear || (thisYear == card.expYear && thisMonth <= card.expMonth)) {
                                                etCardNumber.shouldShowError = false
                                                etExpiry.shouldShowError = false
                                                etCvc.shouldShowError = false

                                                // Set the previous card using placeholders without exposing personal data
                                                val prefix = when (brand) {
                                                    CardBrand.AmericanExpress -> "•••• •••••• •"
                                                    CardBrand.DinersClub -> "•••• •••••• "
                                                    else -> "•••• •••• •••• "
                                                }
                                                setCardNumber(prefix + card.last4)
                                                setExpiryDate(card.expMonth, card.expYear)
                                                // Fills as many dots as the brand's first allowed
                                                // CVC length, e.g. 3 or 4.
                                                setCvcCode("•".repeat(brand.cvcLength.first()))

                                                // Clearing comes after the setters, so the masked
                                                // text does not leave the fields showing errors.
                                                listOf(etCardNumber, etExpiry, etCvc).forEach { clearErrorState(it) }

                                                etCardNumber.shouldShowError = false
                                                etExpiry.shouldShowError = false
                                                etCvc.shouldShowError = false
                                                etCvc.clearFocus()

                                                // This snapshot is what submitCard and the delayed
                                                // branch compare against; editing any field breaks
                                                // the match.
                                                tag = card.id
                                                etCardNumber.tag = etCardNumber.trimmedText
                                                etExpiry.tag = etExpiry.trimmedText
                                                etCvc.tag = etCvc.trimmedText
                                                selectPaymentMethod(PaymentMethod.CARD)
                                            }
                                        }
                                    }
                                } catch (t: Throwable) {
                                    // A parse failure is logged and the form is left as it is.
                                    logThrowable(5, t)
                                }
                            }
                        }
                    } else if (etCardNumber.trimmedText == etCardNumber.tag && etExpiry.trimmedText == etExpiry.tag && etCvc.trimmedText == etCvc.tag) {
                        // The prefilled card is unchanged, so clear any error state left on its fields
                        listOf(etCardNumber, etExpiry, etCvc).forEach { clearErrorState(it) }
                        etCardNumber.shouldShowError = false
                        etExpiry.shouldShowError = false
                        etCvc.shouldShowError = false
                        etCvc.clearFocus()
                        // Matching texts alone do not select the card method; a saved card id must
                        // also be on the widget.
                        if (tag != null)
                            selectPaymentMethod(PaymentMethod.CARD)
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: offline first, then a CardException with a message shown as an alert,
     * then any other StripeException passed to sendPaymentRequest, and anything else goes to the
     * contact dialog. Every branch except the StripeException one turns loading off.
     */
    override fun onError(e: Exception) {
        logError(e)
        paymentView?.setVisibilityOverridable(View.GONE)

        // A CardException with no message ends up with an empty string here, so it skips the alert
        // branch and is handled as a StripeException.
        val errorMessage = e.localizedMessage ?: e.message ?: ""
        if (toolbarActivity.isOfflineWithToast()) {
            setLoading(false)
        } else if (e is CardException && errorMessage.isNotEmpty()) {
            setLoading(false)
            toolbarActivity?.alertCompat(errorMessage) {
                positiveButton(android.R.string.ok) {}
            }.showAlertWithButtonDescriptions()
        } else if (e is StripeException) {
            sendPaymentRequest("stripe", errorMessage)
        } else {
            setLoading(false)

            toolbarActivity?.showContactErrorDialog {
                // The feedback form carries the reason "payment_issue" and the raw exception
                // message under "stripe_error".
                toolbarActivity?.showFeedbackFormAppendingData(Support.PURCHASE, screenshot = true,
                        append = {
                            it.put("reason", "payment_issue").put("stripe_error", e.message)
                        }
                )
            }
        }
    }

    /**
     * Writes nothing unless a saved card id is on the widget, so a typed card is not stored.
     */
    override fun saveCardState(outState: Bundle) {
        cardWidget?.takeIf { it.tag != null }?.run {
            outState.putString("PREFILLED_CARD_ID", tag?.toString())
            outState.putString("PREFILLED_CARD_NUMBER", findViewById<EditText>(R.id.et_card_number).tag?.toString())
            outState.putString("PREFILLED_EXPIRY", findViewById<EditText>(R.id.et_expiry).tag?.toString())
            outState.putString("PREFILLED_CVC", findViewById<EditText>(R.id.et_cvc).tag?.toString())
        }
    }

    /**
     * Reuses the saved card id when all three fields still match their tags. Otherwise it creates
     * a token from the typed card, or, when cardParams is null, shows a toast and runs
     * runIfCardNotFilled.
     */
    fun CardMultilineWidget.submitCard(runIfCardNotFilled: (() -> Unit)? = null) {
        // Check if the card is a prefilled card that has not been changed, and if so pay with the previous card ID
        val prefilledCardId = tag?.toString()
        if (prefilledCardId != null) {
            // The check reads the fields through cardWidget, while the id comes from the
            // receiver's tag.
            cardWidget?.run {
                val etCardNumber = findViewById<StripeEditText>(R.id.et_card_number)
                val etExpiry = findViewById<StripeEditText>(R.id.et_expiry)
                val etCvc = findViewById<StripeEditText>(R.id.et_cvc)

                // The prefilled card fields have not been changed
                if (etCardNumber.trimmedText == etCardNumber.tag && etExpiry.trimmedText == etExpiry.tag && etCvc.trimmedText == etCvc.tag) {
                    preparePayment(prefilledCardId)
                    return
                }
            }
        }

        // With no activity the submit stops silently: no toast, no callback.
        val key = PaymentConfiguration.getInstance(toolbarActivity ?: return).publishableKey

        cardParams?.let { params ->
            refreshPayment()
            paymentView?.setVisibilityOverridable(View.VISIBLE)

            // A new random idempotency key for each submit means a retry asks for a fresh token;
            // the result comes back to this interface's callbacks.
            createStripe(key).createCardToken(params, idempotencyKey = UUID.randomUUID().toString(), callback = this@Stripe)
        } ?: run {
            showViewToast(R.string.please_make_sure_all_form_fields_are_valid)
            runIfCardNotFilled?.invoke()
        }
    }

    override fun showCommonError(message: String, closeOnDismiss: Boolean) {
        // For this exact message the fields are emptied and the form is submitted again. Emptied
        // text no longer matches the saved tags, so submitCard takes the token path instead of
        // reusing the card id.
        if (message == "Missing required param: source.") {
            // Clear the card form and submit it again
            cardWidget?.run {
                setLoading(false)
                findViewById<StripeEditText>(R.id.et_card_number).setText(null)
                findViewById<StripeEditText>(R.id.et_expiry).setText(null)
                findViewById<StripeEditText>(R.id.et_cvc).setText(null)
                submitCard()
            }
        } else
            super.showCommonError(message, closeOnDismiss)
    }

    /**
     * Needs a non-null toolbarActivity; the !! throws otherwise.
     */
    fun createStripe(key: String) = com.stripe.android.StandInStripe(toolbarActivity!!, key)

    companion object {
        const val INITIAL_VALUE = 0
    }
}
