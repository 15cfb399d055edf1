/*
 * Sells a subscription or a credit pack by card inside a dialog. onCreate reads the reason and
 * product id from the arguments and derives the price from preferences or Cache.sizeScales.
 * initContent then builds the card form, the price label and the discount section. applyDiscount
 * either shows a free trial or a saving locally, or asks the server for a discount token; the
 * result is kept in discountCode and discountDescription and saved across recreation. When the
 * card token arrives, onSuccess leads to preparePayment, which builds the request parameters and
 * calls startPayment.
 */
package com.dorderio.app.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.display.defaultPrefs
import app.display.getDouble
import app.display.getQuantityStringWithArgs
import app.display.getStringResource
import app.display.getStringWithArgs
import app.display.isDarkFragment
import app.display.isNightModeFragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.Stripe
import com.dorderio.app.utilities.formatUsdPrice
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.cardPayment
import com.dorderio.app.utilities.test.popup
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import com.dots.abedalkareem.amdotsview.AMDots
import com.stripe.android.model.Token
import app.dialogs.Hosts as ServerUrls
import org.json.JSONObject
import app.core.argItemId
import app.core.args
import app.core.fromHtmlCompat
import app.core.hostToolbarActivity
import app.core.isInForegroundActivity
import app.core.isUsable
import com.dorderio.app.utilities.clearError
import com.dorderio.app.utilities.showError
import java.net.HttpURLConnection

abstract class StripePayment : DialogScreenFragment(), Stripe {

    companion object {
        /** Read by the dialogs' shared button listener, NoOpDialogClickListener. */
        const val CLASS_ID = 0

        const val DEFAULT_VALUE = 0

        /** The free-trial terms, from the learn-more button. */
        fun showFreeTrialDisclaimer(fragment: StripePayment, view: View) {
            // The OK button has an empty handler, so tapping it only closes the alert.
            fragment.alertCompat(
                R.string.free_trial_disclaimer,
                R.string.one_free_trial_per_person
            ) {
                positiveButton(android.R.string.ok) { }
            }.showAlertWithButtonDescriptions()
        }
    }

    /**
     * Set only in onCreate from the "argReason" argument and exposed as productId, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var reasonVar: String

    lateinit var productVar: String

    /**
     * Stays -1.0 for any product that the onCreate price branches don't recognise, because their
     * else branch keeps the current value.
     */
    var priceVar = -1.0

    override val productId: String
        get() = reasonVar

    val product: String
        get() = productVar

    override val itemId: String
        get() = productVar

    override val price: Double
        get() = priceVar

    /**
     * Holds either the server's token or the code the user typed. preparePayment sends it, and
     * onSaveInstanceState carries it over recreation.
     */
    @JvmField
    var discountCode: String? = null

    var discountDescription: String? = null

    /**
     * ".monthly." is tested first, so "com.dorderio.pro.monthly.2" gets the monthly title. Credit
     * packs read their counts from preferences, defaulting to 5, 10 and 30, and the discounted
     * large pack shares the large count. Any other product gets a null title.
     */
    override val titleText: CharSequence?
        get() {
            return when {
                product.contains(".monthly.") -> getStringResource(R.string.subscription_monthly)
                product.contains(".yearly.") -> getStringResource(R.string.subscription_annual)
                product == "credits.1.1" ->
                    getQuantityStringWithArgs(
                        R.plurals.p_credits,
                        defaultPrefs().getInt("smallCreditPackAmount", 5)
                    )
                product == "credits.2.1" ->
                    getQuantityStringWithArgs(
                        R.plurals.p_credits,
                        defaultPrefs().getInt("mediumCreditPackAmount", 10)
                    )
                product == "credits.3.1" || product == "credits.3.discount.1" ->
                    getQuantityStringWithArgs(
                        R.plurals.p_credits,
                        defaultPrefs().getInt("largeCreditPackAmount", 30)
                    )
                else -> null
            }
        }

    /**
     * A string resource id that configureAlert uses for the dialog's pay button.
     */
    abstract val positiveButtonText: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both arguments are required, and a missing one throws at the !! operator.
        reasonVar = args.getString("argReason")!!
        productVar = argItemId!!

        // Credit prices are looked up in Cache.sizeScales using the product id minus its last
        // segment. For example, "credits.3.discount.1" becomes "credits.3.discount", then
        // "credits.3.offer", and falls back to 8.0 if that key is absent. Subscription prices come
        // from preferences, and the discount variant has its own key.
        priceVar = when {
            product.contains(".monthly.") ->
                if (product.contains(".discount."))
                    defaultPrefs().getDouble("monthlyDiscountSubscriptionPrice", 4.95)
                else
                    defaultPrefs().getDouble("monthlySubscriptionPrice", 9.95)
            product.contains(".yearly.") ->
                if (product.contains(".discount."))
                    defaultPrefs().getDouble("annualDiscountSubscriptionPrice", 35.6)
                else
                    defaultPrefs().getDouble("annualSubscriptionPrice", 59.4)
            product == "credits.1.1" -> Cache.sizeScales[product.substringBeforeLast('.')] ?: 5.0
            product == "credits.2.1" || product == "credits.3.discount.1" ->
                Cache.sizeScales[product.substringBeforeLast('.').replace("discount", "offer")] ?: 8.0
            product == "credits.3.1" -> Cache.sizeScales[product.substringBeforeLast('.')] ?: 20.0
            else -> priceVar
        }

        // Both values are null on first creation, and also whenever onSaveInstanceState had
        // nothing to store.
        discountCode = savedInstanceState?.getString("discount_code")
        discountDescription = savedInstanceState?.getString("discount_description")
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setupCardForm(savedInstanceState)

        // Registers these views with the cardPayment holders from the test utilities package.
        cardPayment.button.help.set(findViewById<ImageView>(R.id.bLearnMore))
        cardPayment.button.applyDiscountCode.set(findViewById<ImageView>(R.id.bApplyDiscount))
        cardPayment.textField.discountCode.set(findViewById<TextInputEditText>(R.id.etDiscountCode))

        val description = formatUsdPrice(price)

        findViewById<TextView>(R.id.tvPrice)!!.text = when {
            product.contains(".monthly.") -> getStringWithArgs(R.string.billed_monthly_at_s, description)
            product.contains(".yearly.") -> getStringWithArgs(R.string.billed_annually_at_s, description)
            // replaceAfter keeps the delimiter, so "credits.1.1" becomes "credits." and every
            // credit product shows the bare price. Other products get no price text.
            product.startsWith("credits.1.1".replaceAfter('.', "")) -> description
            else -> null
        }

        findViewById<ImageView>(R.id.bLearnMore)!!.run {
            setToastOnLongClick(R.string.learn_more)
            setOnClickListener { showFreeTrialDisclaimer(this@StripePayment, it) }
        }

        // substringBeforeLast('.') turns "com.dorderio.pro.monthly.2" into
        // "com.dorderio.pro.monthly", so any monthly or yearly pro version matches. Products that
        // are already discounted get no discount code field.
        if ((product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.')) || product.startsWith(
                "com.dorderio.pro.yearly.2".substringBeforeLast('.')
            )) && !product.contains(".discount.")
        ) {
            // Copies the mutable properties into locals so the null checks below can smart-cast
            // them.
            val discountCode = discountCode
            val discountDescription = discountDescription

            // After recreation the saved description is shown without a new request. Otherwise
            // applyDiscount(product) shows the plan's free trial from preferences.
            if (discountCode != null && discountDescription != null) {
                // fromHtmlCompat may return null, in which case the raw string is shown.
                val html = discountDescription.fromHtmlCompat()

                showDiscountDescription(html ?: discountDescription)
            } else {
                applyDiscount(product)
            }

            // The IME action applies the code only while something is entered
            fun setDiscountCodeAction(s: CharSequence) {
                findViewById<TextInputEditText>(R.id.etDiscountCode)!!.clearError()

                // With an empty field the keyboard action is removed, so pressing it does not send
                // a blank code to applyDiscount.
                if (s.isEmpty())
                    findViewById<TextView>(R.id.etDiscountCode)!!.setOnEditorActionListener(null)
                else {
                    findViewById<TextInputEditText>(R.id.etDiscountCode)!!.onImeAction {
                        findViewById<ImageView>(R.id.bApplyDiscount)?.callOnClick()
                    }
                }
            }

            // Moving forward from the code field lands on the card number.
            findViewById<TextInputEditText>(R.id.etDiscountCode)!!.nextFocusDownId = R.id.et_card_number

            findViewById<TextInputEditText>(R.id.etDiscountCode)!!.addOnTextChangedListener { s, _, _, _ ->
                setDiscountCodeAction(s.trim())
            }

            // Runs once for text that is already present, such as text restored after recreation,
            // because the listener only fires on later changes.
            setDiscountCodeAction(findViewById<TextInputEditText>(R.id.etDiscountCode)!!.trimmedText)

            findViewById<ImageView>(R.id.bApplyDiscount)!!.setOnClickListener {
                applyDiscount(findViewById<TextInputEditText>(R.id.etDiscountCode)!!.trimmedText.toString())
            }
        } else {
            // Already-discounted subscriptions and credit packs get no code field.
            // applyDiscount(product) then shows their saving, or hides the description.
            findViewById<FrameLayout>(R.id.flDiscountCode)!!.visibility = View.GONE
            findViewById<TextView>(R.id.tvAppliedDiscount)!!.visibility = View.GONE
            findViewById<LinearLayout>(R.id.llDiscountDescription)!!.visibility = View.GONE
            applyDiscount(product)
        }

        // Only when the fragment is dark but the device is not in night mode, the progress dots
        // get colours parsed from the dark-theme string array.
        paymentView?.let {
            if (isDarkFragment && !isNightModeFragment) {
                (it as? AMDots)
                    ?.setColors((resources.getTextArray(R.array.dark_theme_indicator_colors)
                        .map { color -> Color.parseColor(color.toString()) }))
            }
        }
    }

    override val topMargin: Int?
        get() = null

    /**
     * Branches are checked in order. Ids containing ".monthly." or ".yearly.", the discounted
     * large pack, and ids starting with "credits." are all handled locally without a request. An
     * empty string does nothing. Anything else is treated as a typed code and sent to the server.
     */
    fun applyDiscount(item: String) {
        when {
            item.contains(".monthly.") ->
                if (item.contains(".discount."))
                    showDiscountDescription(
                        getStringWithArgs(
                            R.string.save_d,
                            Iab.percentOff(price, defaultPrefs().getDouble("monthlySubscriptionPrice", 9.95))
                        )
                    )
                else
                    showFreeTrial(defaultPrefs().getInt("monthlyFreeTrial", 0), false)
            item.contains(".yearly.") ->
                if (item.contains(".discount."))
                    showDiscountDescription(
                        getStringWithArgs(
                            R.string.save_d,
                            Iab.percentOff(price, defaultPrefs().getDouble("annualSubscriptionPrice", 59.4))
                        )
                    )
                else
                    showFreeTrial(defaultPrefs().getInt("annualFreeTrial", 14), false)
            item == "credits.3.discount.1" -> showDiscountDescription(
                getStringWithArgs(
                    R.string.save_d,
                    Iab.percentOff(price, Cache.sizeScales["credits.3.1".substringBeforeLast('.')] ?: 20.0)
                )
            )
            // Credit packs have no trial, so this hides the description and also the code field.
            item.startsWith("credits.1.1".replaceAfter('.', "")) ->
                showFreeTrial(0, true)
            item.isEmpty() -> return
            // A request is skipped while the progress view is shown, which keeps repeated taps or
            // keyboard actions from starting duplicate requests.
            paymentView?.visibility == View.VISIBLE -> return
            else -> {
                // 0 is the value of View.VISIBLE. The callback passes View.GONE to end the
                // progress in every outcome.
                setProgress(0)

                val code = item

                FirestarterK<JSONObject>(
                    activity, "api/affiliation/fundingsource/subscriptiondiscounttokens/$item",
                    baseUrl = ServerUrls.apiHost,
                    callback = {
                        val result = it.result

                        if (result != null) {
                            // optString yields "" when "token" is absent, which triggers the
                            // fallback to the typed code below. getString throws if "name" or
                            // "description" is missing.
                            discountCode = result.optString("token")
                            discountDescription = "${result.getString("name")}\n${result.getString("description")}"

                            if (discountCode.isNullOrEmpty()) {
                                discountCode = code
                            }

                            showDiscountDescription((discountDescription!!.fromHtmlCompat() ?: discountDescription!!))

                            findViewById<ImageView>(R.id.bLearnMore)?.visibility = View.GONE

                            // The price label stays visible only when the code grants free months
                            // or days.
                            if (!result.has("free_months") && !result.has("free_days")) {
                                findViewById<TextView>(R.id.tvPrice)?.visibility = View.GONE
                            }
                        } else if (activity?.isInForegroundActivity == true && it.status == HttpURLConnection.HTTP_NOT_FOUND) {
                            findViewById<TextInputEditText>(R.id.etDiscountCode)?.showError(R.string.invalid_discount_code)
                        } else {
                            showRequestError()
                        }

                        setProgress(View.GONE)
                    }
                )
            }
        }
    }

    override fun selectPaymentMethod(method: PaymentMethod) {}

    /**
     * Always reports the payment as valid, and dismisses the dialog as a side effect.
     */
    override fun isPaymentValid(item: JSONObject?, joParams: JSONObject) = true.also { dismiss() }

    /**
     * The discount values are written only when non-null, so onCreate reads them back as null
     * otherwise.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super<DialogScreenFragment>.onSaveInstanceState(outState)
        super<Stripe>.saveCardState(outState)
        discountCode?.let { outState.putString("discount_code", it) }
        discountDescription?.let { outState.putString("discount_description", it) }
    }

    /**
     * Looked up fresh on each read rather than through viewCache.
     */
    override val paymentView get() = view?.findViewById<View>(R.id.progressMain)

    /**
     * Returns without paying for a subscription that is not a pro monthly or yearly plan, or for a
     * credit id outside the four known packs. For example, "com.dorderio.pro.yearly.discount.2"
     * sends plan "pro.offer" with interval "year". "credits.3.discount.1" sends product
     * "credits.3.offer".
     */
    override fun preparePayment(title: String?, message: String?) {
        if (!isUsable) return

        val joParams = JSONObject()
            .put("account", if (isPdfFlavor) "pdf" else "dorderio")

        if (!product.contains("lifetime") && !product.contains("credits")) {
            if (!product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.')) &&
                !product.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.'))
            ) return

            joParams.put("plan", "pro${if (product.contains("discount")) ".offer" else ""}")
            joParams.put(
                "interval", when {
                    product.contains("daily") -> "day"
                    product.contains("weekly") -> "week"
                    product.contains("monthly") -> "month"
                    product.contains("yearly") -> "year"
                    else -> "month"
                }
            )
        } else {
            // Ids containing "lifetime" reach this branch too, but they are not in the list and
            // return here.
            when (product) {
                "credits.1.1", "credits.2.1", "credits.3.1", "credits.3.discount.1" -> {}
                else -> return
            }
            joParams.put("product", product.substringBeforeLast(".").replace("discount", "offer"))
        }

        discountCode?.let { joParams.put("discount_code", it) }

        startPayment(title, message, joParams)
    }

    /**
     * Focuses the card number field each time the screen resumes, but only while the fragment is
     * usable.
     */
    override fun onResume() {
        super.onResume()
        if (isUsable) {
            cardWidget?.findViewById<View>(R.id.et_card_number)?.requestFocus()
        }
    }

    /**
     * Makes both the applied label and the description visible, whatever text is passed.
     */
    fun showDiscountDescription(description: CharSequence?) {
        findViewById<TextView>(R.id.tvDiscountDescription)?.text = description
        findViewById<TextView>(R.id.tvAppliedDiscount)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llDiscountDescription)?.visibility = View.VISIBLE
    }

    /**
     * A positive count shows, for example, the 14-day trial text plus the one-per-person line, and
     * reveals the learn-more button. Zero hides the description, and resetDiscount also hides the
     * code field.
     */
    fun showFreeTrial(freeTrial: Int, resetDiscount: Boolean) {
        if (freeTrial > 0) {
            showDiscountDescription(
                getQuantityStringWithArgs(R.plurals.p_try_d_days_for_free, freeTrial) +
                        "\n${getStringResource(R.string.one_free_trial_per_person)}"
            )

            findViewById<ImageView>(R.id.bLearnMore)!!.visibility = View.VISIBLE
        } else {
            if (resetDiscount) {
                findViewById<FrameLayout>(R.id.flDiscountCode)!!.visibility = View.GONE
            }

            findViewById<TextView>(R.id.tvAppliedDiscount)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.llDiscountDescription)?.visibility = View.GONE
        }
    }

    /**
     * Passes the token id as the first argument of preparePayment.
     */
    override fun onSuccess(result: Token) = preparePayment(result.id)

    override val currency: String?
        get() = null

    /**
     * Clears the cache after the view is destroyed, so findViewById never returns views from a
     * discarded hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override val toolbarActivity: ToolbarActivity?
        get() = hostToolbarActivity

    override val isAutoFillEnabled: Boolean
        get() = true

    override val isCvcLastField: Boolean
        get() = true

    /**
     * The handlers are empty placeholders, because onShowAlertDialog replaces the positive
     * button's listener once the dialog is shown.
     */
    override fun configureAlert(db: AlertDialog.Builder) {
        db.setPositiveButton(positiveButtonText) { _, _ -> }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    override fun onShowAlertDialog(dialog: AlertDialog) {
        cardPayment.button.payByCreditCard.set(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        popup.button.cancel.set(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        // Replacing the listener on the shown button stops AlertDialog from closing on its own.
        // The tap submits the card instead, and the dialog closes later through isPaymentValid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { cardWidget?.submitCard() }
    }

    /**
     * Views are cached by id once found.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * A lookup that finds nothing returns null and is not cached. The cast is unchecked, so asking
     * for the wrong view type fails with a ClassCastException at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewById(viewId: Int): T? {
        var cachedView = viewCache[viewId]
        if (cachedView == null) {
            cachedView = view?.findViewById<View>(viewId) ?: return null
            viewCache[viewId] = cachedView
        }
        return cachedView as T
    }

    override fun clearViews() = viewCache.clear()

    /**
     * Posts "cmdNotifyPaymentDismissed" carrying the product id before the dialog closes.
     */
    override fun beforeDismiss() = Event("cmdNotifyPaymentDismissed", product).post(0L)
}
