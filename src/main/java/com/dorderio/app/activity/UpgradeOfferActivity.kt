/*
 * Shows a timed Pro Plus discount offer and works out the prices it displays. onCreate picks the
 * full-price and discount product lines from saved state, the intent or the limited offer's
 * period. onCreateView wires the views and starts a countdown that ticks every second.
 * onSkuDetailsLoaded picks the store details that updatePrices turns into the deal text, savings
 * percentage and per-week price, reading the payment method from a hidden spinner whose position
 * is taken as a PaymentMethod ordinal. Every finish records a skip, its time and an incremented
 * repeat count, and later openings append that count to the offer reason.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner

import app.callbacks2.Analytics
import com.dorderio.core.base.TrackedScreen

import com.dorderio.core.util.durationMillisAsDaysDigitalHours

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.appendSuffix
import com.dorderio.app.utilities.formatUsdPrice
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getSubscriptionProductIds
import com.dorderio.app.utilities.getUserFirstName
import com.dorderio.app.utilities.isBackgroundRemoverFree
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isSignUpOrSignIn
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getJsonExtraFromIntent
import com.dorderio.core.util.getPercentSafe
import com.dorderio.core.util.getStringOrNull
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextView
import com.dorderio.invitations.R

import com.google.gson.reflect.TypeToken

import app.core.fromHtmlCompat
import app.core.logThrowable

import app.display.displayMetrics
import app.display.formatResString
import app.display.getColorCompat
import app.display.getDefaultPreferences
import app.display.getDouble
import com.dorderio.core.util.getEditor
import app.display.getInt
import app.display.getLocale
import app.display.getResString
import app.display.getResourceId
import app.display.removePreference
import app.display.setBoolean
import app.display.setOnApplyWindowInsets
import app.display.toHexColor

import app.listeners.ClickListener

import java.util.concurrent.TimeUnit

class UpgradeOfferActivity : ToolbarActivity(), SubscriptionIab, TrackedScreen,
    AdapterView.OnItemSelectedListener {

    override val isDismissible = true
    /**
     * Backs the reason property; onCreate appends the stored repeat count to it.
     */
    override var offerReason = ""

    override lateinit var accountHoldOrderIds: Set<String>

    override lateinit var cancelledOrderIds: Set<String>

    override var validationResponse: Any? = null
    override var pendingPurchase: Purchase? = null
    override var flavor: String? = null

    override var accountHoldSkus: List<String>? = null
    /**
     * Becomes true in onCreate when the intent already carries both serialized product details.
     */
    var setupComplete = false

    override var isPurchasing = false
    var hasPurchaseHistory = false
    override var purchasesToReplace: MutableList<Purchase>? = null

    override var responseCode: Int = 0

    override var reason: String
        get() = offerReason
        set(value) { offerReason = value }
    override var progressVisible = false
    override var billingStatus = 0
    override var isProPlusFlow = false
    override val isIncredibleValueOffer = false
    override val shouldOpenBrandKit = false
    override val isUpgrade = true
    override val isSubscribed get() = com.dorderio.app.utilities.isSubscribed()
    override val isOwnedByGoogle get() = paymentMethod == PaymentMethod.GOOGLE

    override fun getSkuForFlavor(flavor: String) = flavor.withProductSuffix()

    override fun setFlavorKey(key: String) = key.withProductSuffix()

    /**
     * Loads inventory for productSkus. Once details arrive, the full-price and discount details
     * are chosen, progress is dismissed, and the optional follow-up runs last.
     */
    override fun onSetupDone(andDo: (() -> Unit)?) =
        loadInventory(null, productSkus, null) { details, _ ->
            onSkuDetailsLoaded(details)
            dismissProgressAndUnlockOrientation()
            andDo?.invoke()
        }

    override fun onValidationStarted() = dismissProgressAndUnlockOrientation()

    /**
     * The third argument is the inverse of justPurchased, so it is true for purchases found rather
     * than just made.
     */
    override fun onPurchased(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean) =
        validatePurchase(purchase, productDetails, !justPurchased)

    override fun onProductUnlocked(product: String) = unlockAndFinish()

    /** The purchases to replace come from the intent on a fresh start; only a saved state replaces them. */
    override fun readArguments(savedInstanceState: Bundle?) {
        val fromIntent = purchasesToReplace
        super.readArguments(savedInstanceState)
        if (savedInstanceState == null)
            purchasesToReplace = fromIntent
    }

    fun setProduct(product: String) = Unit

    override fun onResume() {
        super.onResume()

        // The discount flag is set whenever the screen resumes, but only if the user came by
        // redirect or the limited offer may still be shown.
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.canShow("upgrade")) getPrefs().setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onPause() {
        // Cleared before the superclass pauses, so the flag is only true while this screen is in
        // front.
        getPrefs().setBoolean("prefsKeyOfferingDiscount", false)

        super.onPause()
    }

    override fun dismissProgress() {
        super.dismissProgress()

        // Prices are redrawn each time progress hides, so details that loaded behind the progress
        // view show up.
        updatePrices(paymentMethod)
    }

    override fun handleScreenBack(): Boolean {
        return super.handleScreenBack() || true
    }

    override fun finish() {
        // Runs on every finish path, including the early finish in onCreate, and uses commit so
        // the write is synchronous. The repeat count goes up by one each time, e.g. 0 to 1.
        getPrefs().getEditor().putBoolean("prefsKeySkippedUpgradeOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", getPrefs().getInt("prefsKeyLimitedOfferRepeat") + 1)
            .commit()

        super.finish()
    }

    companion object {
        const val NO_REQUEST_CODE = 0
    }


    override val layoutId: Int
        get() = R.layout.activity_upgrade_offer

    private lateinit var mainThreadHandler: Handler

    val isAnnualDiscount: Boolean
        get() = productLine.contains("annual")

    /**
     * Ticks once a second on the main handler. The countdown text is refreshed on each tick, and
     * the task reposts itself until the counter reaches zero.
     */
    private val counterTask = object : Runnable {
        override fun run() {
            // The counter drops before it is shown, so the first tick after a fresh start shows
            // 179 seconds.
            counterSeconds--

            if (!isLoggedIn) {
                finish()
            } else {
                findViewByIdCached<TextView>(R.id.tvCounter)?.text =
                    TimeUnit.SECONDS.toMillis(counterSeconds.toLong())
                        .durationMillisAsDaysDigitalHours(TimeUnit.MINUTES.toMillis(1))

                // Once the activity is destroyed or the user has reacted, the task is not reposted
                // and the countdown stops.
                if (!isDestroyed && !hasReacted) {
                    if (counterSeconds > 0) {
                        mainThreadHandler.postDelayed(this, 1000L)
                    } else if (!isProgressShowing()) {
                        Analytics.logEvent("Timed upgrade offer lapsed", mapOf("reason" to offerReason))
                        // Only when the remote pricing config enables lapse_offers does the lapse
                        // act like pressing Skip. Otherwise it is only logged.
                        if (Dorderio.config?.optJSONObject("pricing")?.optBoolean("lapse_offers") == true) {
                            findViewByIdCached<FrameLayout>(R.id.bSkip)!!.callOnClick()
                        }
                    }
                }
            }
        }
    }

    fun isPro(): Boolean =
        isSignUpOrSignIn

    override val isUsingImageSpans = false

    /**
     * Reads the spinner position as a PaymentMethod ordinal and falls back to position 0 when the
     * spinner is missing. The setter moves the spinner and redraws prices for the new method.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[findViewByIdCached<Spinner>(R.id.sPaymentMethod)?.selectedItemPosition ?: 0]
        set(value) {
            findViewByIdCached<Spinner>(R.id.sPaymentMethod)?.run {
                setSelection(value.ordinal)
                updatePrices(value)
            }
        }

    /**
     * Every product id is passed through this suffix with the current flavor, so loaded SKUs and
     * candidate ids compare in the same form.
     */
    fun String.withProductSuffix(): String = appendSuffix(flavor)

    /**
     * Any product id containing ".discount." maps to the discount details. Every other id maps to
     * the full-price details.
     */
    override fun getSkuDetails(product: String): SkuDetails? =
        if (product.contains(".discount.")) discountDetails else fullPriceDetails

    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        // Candidate ids come from getSubscriptionProductIds for each product line, with one fixed
        // fallback id chosen by whether the line is annual.
        val fullPriceSkus = getSubscriptionProductIds(
            fullPriceProductLine,
            listOf(if (fullPriceProductLine.contains("annual")) "com.dorderio.pro.yearly.2" else "com.dorderio.pro.monthly.2")
        ).map { it.withProductSuffix() }
        val discountSkus = getSubscriptionProductIds(
            productLine,
            listOf(if (isAnnualDiscount) "com.dorderio.pro.yearly.discount.2" else "com.dorderio.pro.monthly.discount.1")
        ).map { it.withProductSuffix() }

        // Pick the matching product that comes first in the product line's order
        fullPriceDetails = details.asSequence()
            .filter { fullPriceSkus.contains(it.sku) }
            .sortedBy { fullPriceSkus.indexOf(it.sku) }
            .firstOrNull()
        // The earliest candidate in list order wins. The field ends up null when no loaded SKU
        // matches.
        discountDetails = details.asSequence()
            .filter { discountSkus.contains(it.sku) }
            .sortedBy { discountSkus.indexOf(it.sku) }
            .firstOrNull()

        // Card prices come from preferences, so a redraw here is only needed for the Google
        // method.
        if (paymentMethod == PaymentMethod.GOOGLE) updatePrices(paymentMethod)
    }

    @SuppressLint("SetTextI18n")
    fun updatePrices(method: PaymentMethod) {
        // Each period flag starts from its product line name. On the Google path a loaded SKU can
        // override it.
        var fullPriceOffer = fullPriceProductLine.contains("annual")
        var discountOffer = isAnnualDiscount

        // Fallback full price for the chosen period, used when neither preferences nor store
        // details supply one.
        var fullPrice = if (fullPriceOffer) 59.4 else 9.95
        val dealPrice: Double
        val dealPriceFormatted: String

        when (method) {
            PaymentMethod.CARD -> {
                // For card payments, prices come from default preferences, with the built-in
                // fallbacks when a key is missing.
                fullPrice = getDefaultPreferences().getDouble(
                    if (fullPriceOffer) "annualSubscriptionPrice" else "monthlySubscriptionPrice",
                    fullPrice
                )
                dealPrice = getDefaultPreferences().getDouble(
                    if (discountOffer) "annualDiscountSubscriptionPrice" else "monthlyDiscountSubscriptionPrice",
                    if (discountOffer) 35.6 else 4.95
                )
                dealPriceFormatted = dealPrice.formatUsdPrice()
            }
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                // Fallback deal price, used when no discount details have loaded.
                val defaultDealPrice = if (discountOffer) 35.6 else 4.95

                // Prices come in micros, the introductory price takes precedence when there is one
                fullPriceDetails?.let { details ->
                    fullPrice = (if (details.introductoryPriceAmountMicros > 0) details.introductoryPriceAmountMicros else details.priceAmountMicros) / 1e6
                }

                // Store prices are in micros: 35600000 micros divided by 1e6 gives 35.6.
                dealPrice = discountDetails?.let { details ->
                    (if (details.introductoryPriceAmountMicros > 0) details.introductoryPriceAmountMicros else details.priceAmountMicros) / 1e6
                } ?: defaultDealPrice

                // The displayed deal price is the store's own formatted string, so its currency
                // and locale follow the store.
                dealPriceFormatted = discountDetails?.let { details ->
                    if (details.introductoryPriceAmountMicros > 0) details.introductoryPrice else details.price
                } ?: defaultDealPrice.formatUsdPrice()

                // A loaded SKU overrides the period from the product line: an id containing
                // ".yearly." counts as annual.
                fullPriceDetails?.sku?.let { fullPriceOffer = it.contains(".yearly.") }
                discountDetails?.sku?.let { discountOffer = it.contains(".yearly.") }
            }
        }

        val tvPriceDiscounted = findViewByIdCached<TextView>(R.id.tvPriceDiscounted)!!

        // Both prices are normalized to the deal's period before savings are computed. An annual
        // full price of 59.4 against a monthly deal becomes 59.4 / 12 = 4.95.
        if (fullPriceOffer && !discountOffer) {
            tvPriceDiscounted.text = formatResString(R.string.only_s_per_month, dealPriceFormatted).toLowerCaseLocale()
            fullPrice /= 12
        } else if (!fullPriceOffer && discountOffer) {
            // A monthly full price of 9.95 against an annual deal becomes 9.95 * 12 = 119.4.
            fullPrice *= 12
            tvPriceDiscounted.text = formatResString(R.string.only_s_per_year, dealPriceFormatted).toLowerCaseLocale()
        } else {
            // Matching periods need no conversion; only the label follows the deal's period.
            tvPriceDiscounted.text = formatResString(
                if (discountOffer) R.string.only_s_per_year else R.string.only_s_per_month,
                dealPriceFormatted
            ).toLowerCaseLocale()
        }

        if (discountOffer) {
            // For annual deals a weekly figure is derived: 35.6 / 52 ≈ 0.68, formatted using the
            // deal price string.
            val weeklyPrice = formatPrice(dealPriceFormatted, dealPrice / 52)

            // Appends the weekly price in gray through HTML, which replaces the plain text set
            // above.
            tvPriceDiscounted.text = (tvPriceDiscounted.getTrimmedText() +
                    "<font color='${getColorCompat(R.color.gray6).toHexColor()}'>" +
                    formatResString(R.string.s1_s2_in_brackets, "", formatResString(R.string.s_per_week, weeklyPrice)) +
                    "</font>").fromHtmlCompat()
        }

        // Savings compare the deal with the full price normalized to the same period.
        val savings = Iab.percentOff(dealPrice, fullPrice)

        findViewByIdCached<TextView>(R.id.tvUpgradeTitle)?.text =
            formatResString(R.string.get_pro_plus_at_d_percent_off, savings)

        // The underline only fits titles that show the discount
        val upgradeTitle = findViewByIdCached<TextView>(R.id.tvUpgradeTitle)?.getTrimmedText()
        // The underline stays only when the title ends with " Off" or contains an ASCII percent
        // sign or the locale's percent sign.
        if (upgradeTitle != null && !upgradeTitle.endsWith(" Off") && !upgradeTitle.contains('%')
            && !upgradeTitle.contains(getLocale().getPercentSafe())
        ) {
            findViewByIdCached<ImageView>(R.id.ivUnderline)?.visibility = View.GONE
        }

        // Trailing exclamation marks are stripped, including the full-width form.
        findViewByIdCached<TextView>(R.id.tvSave)?.text = formatResString(R.string.save_d, savings)
            .removeSuffix("!")
            .removeSuffix("!")
            .removeSuffix("！")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        handleActivityResult(requestCode)
    }

    /**
     * Countdown length in seconds; it survives recreation through saved state.
     */
    private var counterSeconds = 180

    /**
     * Once true, onCreateView does not start the countdown and the running task stops reposting.
     */
    @JvmField var hasReacted = false

    /**
     * Discount product line. Its name decides isAnnualDiscount, and onCreate can replace it.
     */
    private var productLine = "pro_plus_annual_discount"

    /**
     * Full-price product line. Whether its name contains "annual" picks the fallback price and
     * period.
     */
    private var fullPriceProductLine = "pro_plus_annual"

    /**
     * Chosen in onSkuDetailsLoaded or read from the intent in onCreate. It is null until then, and
     * updatePrices uses fallbacks meanwhile.
     */
    private var fullPriceDetails: SkuDetails? = null

    @JvmField var discountDetails: SkuDetails? = null

    lateinit var limitedOffer: LimitedOffer

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without an OFFER extra, a default annual upgrade offer is used.
        limitedOffer = intent.extras?.getJsonExtraFromBundle("OFFER", object : TypeToken<LimitedOffer>() {})
            ?: LimitedOffer("upgrade", "annual", 0L)

        // A restored state takes precedence over the intent. With no extras, the limited offer's
        // period picks monthly or annual lines.
        val (fullPriceProduct, discountProduct) = if (savedInstanceState != null) {
            counterSeconds = savedInstanceState.getInt("COUNTER")
            hasReacted = savedInstanceState.getBoolean("REACTED")
            savedInstanceState.getString("FULL_PRICE_PRODUCT_LINE") to savedInstanceState.getString("PRODUCT_LINE")
        } else {
            getPrefs().setBoolean("prefsKeySeenUpgradeScreen", true)
            (intent.getStringExtra("FULL_PRICE_PRODUCT_LINE") ?: if (limitedOffer.period == "monthly") "pro_plus_monthly"
            else "pro_plus_annual") to
                    (intent.getStringExtra("PRODUCT_LINE") ?: if (limitedOffer.period == "monthly") "pro_plus_monthly_discount"
                    else "pro_plus_annual_discount")
        }

        // A missing saved string keeps the field's default instead of setting it to null.
        fullPriceProduct?.let { fullPriceProductLine = it }
        discountProduct?.let { productLine = it }

        // Created before anything can post the counter task.
        mainThreadHandler = Handler(Looper.getMainLooper())

        // Details passed in the intent let prices show without waiting for inventory. Both extras
        // must be present, and both strings are parsed as SkuDetails JSON.
        if (intent.hasExtra("FULL_PRICE_PRODUCT_DETAILS") && intent.hasExtra("PRODUCT_DETAILS")) {
            setupComplete = true
            val fullSDString = intent.getStringExtra("FULL_PRICE_PRODUCT_DETAILS")
            fullPriceDetails = SkuDetails(fullSDString!!)
            val sdString = intent.getStringExtra("PRODUCT_DETAILS")
            discountDetails = SkuDetails(sdString!!)
            purchasesToReplace = intent.getJsonExtraFromIntent("PURCHASES_TO_REPLACE", object : TypeToken<MutableList<Purchase>>() {})
            accountHoldSkus = intent.extras?.getJsonExtraFromBundle(
                "ACCOUNT_HOLD_PRODUCT_IDS", object : TypeToken<List<String>>() {})
        }

        // Runs before super.onCreate; readArguments keeps the intent's purchasesToReplace unless a
        // saved state is being restored.
        readArguments(savedInstanceState)

        super.onCreate(savedInstanceState)

        // After two earlier finishes, a reason of "X" becomes "X 2".
        val repeat = getPrefs().getInt("prefsKeyLimitedOfferRepeat")
        if (repeat > 0)
            offerReason = "$offerReason $repeat"

        // Feedback, analytics and removal of the open-app preference happen only on a fresh start,
        // not on recreation.
        if (savedInstanceState == null) {
            getDefaultPreferences().removePreference("prefsKeyShowUpgradeScreenOnOpenApp")

            presentFeedback("upgrade")
            Analytics.logPresentOffer("upgrade", offerReason)
        }

        // On a fresh start, if the user did not come by redirect and the offer may not be shown,
        // the screen closes at once. hasReacted then keeps the countdown from starting.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null && !limitedOffer.canShow("upgrade")) {
            finish()
            hasReacted = true
            return
        }

        // Reached on every path that does not finish early, including recreation.
        getPrefs().setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        updateShutterstockViews()
        upgrade.dropDown.paymentMethod.set(findViewByIdCached<Spinner>(R.id.sPaymentMethod))
        upgrade.button.skip.set(findViewByIdCached<FrameLayout>(R.id.bSkip))
        upgrade.button.upgrade.set(findViewByIdCached<Button>(R.id.bUpgrade))

        // The content is padded by all system window insets so it is not drawn under the bars.
        findViewByIdCached<LinearLayout>(R.id.llContent)!!.setOnApplyWindowInsets { insets ->
            setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom
            )
        }

        // Negative side margins with matching padding let this block's background reach the screen
        // edges while its content stays inset.
        findViewByIdCached<LinearLayout>(R.id.llUpgrade)!!.setOnApplyWindowInsets { insets ->
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = -insets.systemWindowInsetLeft
            params.rightMargin = -insets.systemWindowInsetRight
            setPadding(
                insets.systemWindowInsetLeft,
                paddingTop,
                insets.systemWindowInsetRight,
                paddingBottom
            )
        }

        // Shows the starting time before the first tick, which only runs a second later.
        findViewByIdCached<TextView>(R.id.tvCounter)!!.text =
            TimeUnit.SECONDS.toMillis(counterSeconds.toLong())
                .durationMillisAsDaysDigitalHours(TimeUnit.MINUTES.toMillis(1))

        findViewByIdCached<TextView>(R.id.tvTemplatesFeature)!!.text =
            getResString(R.string.get_access_to_1000s_of_premium_templates).fromHtmlCompat()

        // The background remover row is hidden when that feature is free. Otherwise, at XXHIGH
        // density or lower, one more row is hidden to save space: the templates row for the PDF
        // flavor, or the PDF row for the other flavors.
        if (isBackgroundRemoverFree) {
            findViewByIdCached<LinearLayout>(R.id.llBackgroundRemoverFeature)!!.visibility = View.GONE
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            findViewByIdCached<LinearLayout>(if (isPdfFlavor) R.id.llTemplatesFeature else R.id.llPdfFeature)!!.visibility = View.GONE
        }

        // The spinner is hidden but still holds the selection, so paymentMethod reads its position
        // (0 unless changed) as the method.
        findViewByIdCached<Spinner>(R.id.sPaymentMethod)!!.run {
            adapter = Iab.PaymentMethodAdapter(this@UpgradeOfferActivity)
            onItemSelectedListener = this@UpgradeOfferActivity
            visibility = View.GONE
        }

        findViewByIdCached<Button>(R.id.bUpgrade)!!.setOnClickListener(ClickDispatcher(this, 5))

        findViewByIdCached<FrameLayout>(R.id.bSkip)!!.setOnClickListener(ClickListener(this, 4))

        // Base margins are captured once, so repeated inset callbacks add the insets to the layout
        // margins instead of stacking them.
        val initialTopMarginSkip = (findViewByIdCached<FrameLayout>(R.id.bSkip)?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val initialLeftMarginSkip = (findViewByIdCached<FrameLayout>(R.id.bSkip)?.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val initialRightMarginSkip = (findViewByIdCached<FrameLayout>(R.id.bSkip)?.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0

        findViewByIdCached<FrameLayout>(R.id.bSkip)!!.setOnApplyWindowInsets { insets ->
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = insets.systemWindowInsetTop + initialTopMarginSkip
                it.leftMargin = insets.systemWindowInsetLeft + initialLeftMarginSkip
                it.rightMargin = insets.systemWindowInsetRight + initialRightMarginSkip
                requestLayout()
            }
        }

        // Optional remote wording gives string resource names. Because one try covers all three, a
        // failure on an earlier key also skips the later ones; it is only logged.
        Dorderio.config?.optJSONObject("pricing")
            ?.optJSONObject("offer_wording")
            ?.let { json ->
                try {
                    json.getStringOrNull("cta")?.let {
                        findViewByIdCached<Button>(R.id.bUpgrade)!!.setText(it.getResourceId("string"))
                    }

                    json.getStringOrNull("title")?.let {
                        // A resource name with an "s" segment (such as "_s_", a leading "s_" or a
                        // trailing "_s") is treated as a format string and gets the user's first
                        // name. Other names are set directly.
                        if (!it.contains("_s_") && !it.startsWith("s_") && !it.endsWith("_s")) {
                            findViewByIdCached<TextView>(R.id.tvOfferHeadline)!!.setText(it.getResourceId("string"))
                        } else {
                            findViewByIdCached<TextView>(R.id.tvOfferHeadline)!!.run {
                                isAllCaps = false
                                text = formatResString(it.getResourceId("string"), getUserFirstName())
                            }
                        }
                    }

                    json.getStringOrNull("badge")?.let {
                        if (!it.contains("_s_") && !it.startsWith("s_") && !it.endsWith("_s")) {
                            findViewByIdCached<TextView>(R.id.tvOfferBadge)!!.setText(it.getResourceId("string"))
                        } else {
                            // A personalized badge is no longer centered; it is aligned with the
                            // start of the headline instead.
                            findViewByIdCached<TextView>(R.id.tvOfferBadge)!!.run {
                                (layoutParams as? RelativeLayout.LayoutParams)?.run {
                                    removeRule(RelativeLayout.CENTER_HORIZONTAL)
                                    addRule(
                                        RelativeLayout.ALIGN_START,
                                        R.id.tvOfferHeadline
                                    )
                                }

                                isAllCaps = false
                                text = formatResString(it.getResourceId("string"), getUserFirstName())
                            }
                        }
                    }
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }
            }

        // First price render. Until details or preferences are available, it uses the fallback
        // prices.
        updatePrices(paymentMethod)

        // Not started when onCreate already finished the screen or the restored state says the
        // user reacted.
        if (!hasReacted)
            mainThreadHandler.postDelayed(counterTask, 1000L)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)

        // These keys are the ones onCreate reads back on recreation.
        outState.putInt("COUNTER", counterSeconds)
        outState.putBoolean("REACTED", hasReacted)
        outState.putString("FULL_PRICE_PRODUCT_LINE", fullPriceProductLine)
        outState.putString("PRODUCT_LINE", productLine)
    }

    override fun onDestroy() {
        // Ends the billing connection only if the helper was ever created.
        billingHelperInstance?.endConnection()
        super.onDestroy()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner position maps to PaymentMethod by ordinal, in the same way as the
        // paymentMethod getter.
        updatePrices(PaymentMethod.values()[position])
    }

    /**
     * Only found views are cached; a missing id is looked up again on the next call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewByIdCached(id: Int): T? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) viewCache[id] = view
        }
        return view as T?
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, before the discount flag is set again under the same rule as in
        // onResume.
        setup(null)

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.canShow("upgrade")) getPrefs().setBoolean("prefsKeyOfferingDiscount", true)
    }

    private var billingHelperInstance: BillingHelper? = null

    /**
     * Created lazily on first access and reused afterwards, so onDestroy can tell whether a
     * connection was ever made.
     */
    override val billingHelper: BillingHelper get() {
        if (billingHelperInstance == null) billingHelperInstance = BillingHelper()
        return billingHelperInstance!!
    }

    /**
     * These hooks do nothing or return fixed values on this screen.
     */
    fun onLoadingChanged(loading: Boolean) {}

    fun hasRestoreOption(): Boolean = false

    fun isCancellable(): Boolean = false

    override val menuId: Int get() = 0

    override fun onFeedbackSent() {}

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    fun isRestorable(): Boolean = false

    fun onPurchasesRestored() {}
}
