/*
 * Shows a timed, scrollable upgrade offer that compares a discounted subscription with a
 * full-price one, priced either from Play billing SkuDetails or from stored card prices. onCreate
 * picks the two product lines, from saved state, intent extras or the offer's period, and
 * onCreateView builds the views and starts a one-second countdown on the main-thread handler. When
 * SKU details load, the first matching product for each line is kept, and updatePrices renders the
 * discounted price, its weekly equivalent and the percent-off text. A floating copy of the counter
 * slides in or out as the scroll view passes half its height. Finishing the activity records a
 * skip and bumps a repeat counter that the next showing appends to its analytics reason.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RelativeLayout
import app.callbacks2.Analytics
import app.callbacks2.PurchaseFlow
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.formatUsdPrice
import com.dorderio.app.utilities.getSubscriptionProductIds
import com.dorderio.app.utilities.hideBackgroundRemoverFeature
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.offerSubject
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.getPercentSafe
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.toDisplayText
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.utilities.convertFromInches
import com.dorderio.app.utilities.appLocale
import app.display.applyHorizontalInsetPadding
import app.display.defaultPrefs
import app.display.displayMetrics
import app.display.dpToPxInt
import app.display.getColorCompat
import app.display.getDouble
import app.display.getInt
import app.display.getResourceId
import app.display.getString
import com.dorderio.app.utilities.prefsEditor
import app.display.putBoolean
import app.display.setOnApplyWindowInsets
import app.display.str
import app.display.toHexString
import kotlinx.android.synthetic.main.activity_scrollable_upgrade_offer.*
import app.core.fromHtml
import app.core.logException
import java.util.concurrent.TimeUnit

class ScrollableUpgradeOfferActivity : UpgradeActivity(), PurchaseFlow, AdapterView.OnItemSelectedListener {

    companion object {
        const val NONE = 0
    }

    private var fullPriceProductLine = "pro_plus_annual"
    private var discountProductLine = "pro_plus_annual_discount"
    /**
     * Filled from intent extras in onCreate or by onSkuDetailsLoaded; while null, updatePrices
     * falls back to hard-coded prices.
     */
    private var fullPriceDetails: SkuDetails? = null
    @JvmField var discountDetails: SkuDetails? = null
    private lateinit var limitedOffer: LimitedOffer
    /**
     * Once true, the countdown stops reposting itself and onCreateView doesn't start it.
     */
    @JvmField var reacted = false
    /**
     * Starts at 300 seconds and is restored from the "COUNTER" state key, so rotation doesn't
     * reset the offer timer.
     */
    private var secondsLeft = 60 * 5
    private lateinit var mainThreadHandler: Handler

    private val countdownRunnable = object : Runnable {
        override fun run() {
            // Decrements before rendering, so the first tick after a fresh start shows 299 seconds
            // (299000 ms passed to convertFromInches with a one-minute unit).
            secondsLeft--
            if (!isLoggedIn) {
                finish()
                return
            }

            val timeLeft = TimeUnit.SECONDS.toMillis(secondsLeft.toLong()).convertFromInches(TimeUnit.MINUTES.toMillis(1L))
            tvCounter?.text = timeLeft
            tvFloatingCounter?.text = timeLeft

            // Reposts only while time remains; at zero it isn't reposted whether or not the lapse
            // branch runs, and it is also skipped while progress is showing.
            if (!isDestroyed && !reacted) {
                if (secondsLeft > 0)
                    mainThreadHandler.postDelayed(this, 1000L)
                else if (!isProgressShowing()) {
                    Analytics.logEvent("Timed scrollable upgrade offer lapsed", mapOf("reason" to reason))

                    // Lapsing closes the offer through the skip button only when the remote config
                    // flag pricing.lapse_offers is true; otherwise the counter just stays at zero.
                    if (Dorderio.config?.optJSONObject("pricing")?.optBoolean("lapse_offers") == true)
                        tvSkip?.callOnClick()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without an "OFFER" extra, a default annual offer keyed "upgradeScrollable" is used.
        limitedOffer =
            intent.extras?.getJsonExtra("OFFER", object : TypeToken<LimitedOffer>() {})
                ?: LimitedOffer("upgradeScrollable", "annual", 0L)

        // Saved state wins over intent extras so the product lines chosen on first launch survive
        // recreation.
        if (savedInstanceState != null) {
            secondsLeft = savedInstanceState.getInt("COUNTER")
            reacted = savedInstanceState.getBoolean("REACTED")

            fullPriceProductLine = savedInstanceState.getString("FULL_PRICE_PRODUCT_LINE") ?: fullPriceProductLine
            discountProductLine = savedInstanceState.getString("PRODUCT_LINE") ?: discountProductLine
        } else {
            userPrefs.putBoolean("prefsKeySeenUpgradeScreen", true)

            fullPriceProductLine = intent.getStringExtra("FULL_PRICE_PRODUCT_LINE")
                ?: if (limitedOffer.period == "monthly") "pro_plus_monthly" else "pro_plus_annual"
            discountProductLine = intent.getStringExtra("PRODUCT_LINE")
                ?: if (limitedOffer.period == "monthly") "pro_plus_monthly_discount" else "pro_plus_annual_discount"
        }

        mainThreadHandler = Handler(Looper.getMainLooper())

        // Both detail extras must be present; they are parsed and assigned before super.onCreate
        // so these fields are set while it runs.
        if (
            intent.hasExtra("FULL_PRICE_PRODUCT_DETAILS") &&
            intent.hasExtra("PRODUCT_DETAILS")
        ) {
            isPremiumAccount = true
            fullPriceDetails = SkuDetails(intent.getStringExtra("FULL_PRICE_PRODUCT_DETAILS")!!)
            discountDetails = SkuDetails(intent.getStringExtra("PRODUCT_DETAILS")!!)
            purchases = intent.getJsonExtra("PURCHASES_TO_REPLACE", object : TypeToken<List<Purchase>>() {})
            accountHoldSkus = intent.extras?.getJsonExtra("ACCOUNT_HOLD_PRODUCT_IDS", object : TypeToken<List<String>>() {})
        }

        super.onCreate(savedInstanceState)

        val repeat = userPrefs.getInt("prefsKeyLimitedOfferRepeat")

        // Appends the repeat count written by finish, e.g. a third showing with repeat 2 yields
        // the reason followed by " 2".
        if (repeat > 0)
            reason += " $repeat"

        if (savedInstanceState == null) {
            trackScreen("upgrade")
            Analytics.logPresentOffer("upgrade", reason)
        }

        // The canShow gate is checked only on a fresh, non-redirect launch; setting reacted also
        // keeps the countdown from starting.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null
            && !limitedOffer.canShow("upgradeScrollable")
        ) {
            finish()
            reacted = true
            return
        }

        userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override val layoutId get() = R.layout.activity_scrollable_upgrade_offer

    override val isIncredibleValueOffer = false

    override val isUsingImageSpans = false

    override var isProPlusFlow = true

    /**
     * Always reports the back press as consumed after delegating to handleBackPress.
     */
    override fun onBackPressedIntercepted(): Boolean {
        super.handleBackPress()
        return true
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Renders the restored or initial value immediately rather than waiting one second for the
        // first tick.
        val timeLeft = TimeUnit.SECONDS.toMillis(secondsLeft.toLong()).convertFromInches(TimeUnit.MINUTES.toMillis(1L))
        tvCounter.text = timeLeft
        tvFloatingCounter.text = timeLeft

        llTopHalf.applyHorizontalInsetPadding(true)
        llOverview.applyHorizontalInsetPadding(true)

        tvTemplatesFeature.text = R.string.get_access_to_1000s_of_premium_templates.str.fromHtml()

        // On screens at 480 dpi or lower, one feature row is dropped: the templates row in the PDF
        // flavor, otherwise the PDF row.
        if (hideBackgroundRemoverFeature)
            llBackgroundRemoverFeature.visibility = View.GONE
        else if (displayMetrics().densityDpi <= 480)
            (if (isPdfFlavor) llTemplatesFeature else llPdfFeature).visibility = View.GONE

        paymentSpinner?.adapter = Iab.PaymentMethodAdapter(this)
        paymentSpinner?.onItemSelectedListener = this
        // The payment spinner is wired but hidden; onItemSelected only fires if it is shown
        // elsewhere.
        paymentSpinner?.visibility = View.GONE

        bUpgrade.setOnClickListener(ClickDispatcher(this, 3))

        // Remember the original margins so that window insets can be added on top of them
        val params = clFloatingCounter.layoutParams as ViewGroup.MarginLayoutParams
        videoBounds.put(
            clFloatingCounter.hashCode(),
            Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
        )

        clFloatingCounter.setOnApplyWindowInsets {
            // The receiver view's hashCode keys the margins saved above, so insets are added to
            // the layout margins rather than accumulating on every inset pass; the bottom margin
            // gets no inset.
            val rect = videoBounds.get(hashCode())
            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                it.systemWindowInsetLeft + rect.left,
                it.systemWindowInsetTop + rect.top,
                it.systemWindowInsetRight + rect.right,
                rect.bottom
            )
            requestLayout()
        }

        // After first layout the floating counter starts hidden above the screen if the user is
        // still in the top half of the content.
        scrollView?.onLaidOut {
            val h = height
            if (scrollY < h / 2)
                clFloatingCounter?.animate()?.translationY(-h.toFloat())
        }

        // Each wording value is a string resource name looked up at runtime; any lookup failure is
        // logged and leaves the layout defaults.
        Dorderio.config?.optJSONObject("pricing")
            ?.optJSONObject("offer_wording")
            ?.let { offerWording ->
                try {
                    offerWording.optNonEmptyString("cta")?.let { bUpgrade.setText(it.getResourceId("string")) }

                    offerWording.optNonEmptyString("title")?.let { title ->
                        if (!title.contains("_s_") && !title.startsWith("s_") && !title.endsWith("_s"))
                            tvOfferHeadline.setText(title.getResourceId("string"))
                        else {
                            tvOfferHeadline.setAllCaps(false)
                            tvOfferHeadline.text = title.getResourceId("string").getString(offerSubject)
                        }
                    }

                    offerWording.optNonEmptyString("badge")?.let { badge ->
                        if (!badge.contains("_s_") && !badge.startsWith("s_") && !badge.endsWith("_s"))
                            tvOfferBadge.setText(badge.getResourceId("string"))
                        else {
                            (tvOfferBadge.layoutParams as? RelativeLayout.LayoutParams)?.let {
                                it.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                                it.addRule(RelativeLayout.ALIGN_START, R.id.tvOfferHeadline)
                            }
                            tvOfferBadge.setAllCaps(false)
                            tvOfferBadge.text = badge.getResourceId("string").getString(offerSubject)
                        }
                    }
                } catch (e: Throwable) {
                    logException(6, e)
                }
            }

        updatePrices(paymentMethod)

        // Skipped when the user already reacted, for example after a restore with "REACTED" true.
        if (!reacted)
            mainThreadHandler.postDelayed(countdownRunnable, 1000L)
    }

    override fun onTourFinished() {
        reacted = true
    }

    override fun finish() {
        // commit writes synchronously, so the skip timestamp and incremented repeat count are
        // stored before the activity goes away, whichever path calls finish.
        userPrefs.prefsEditor()
            .putBoolean("prefsKeySkippedUpgradeOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", userPrefs.getInt("prefsKeyLimitedOfferRepeat") + 1)
            .commit()

        super.finish()
    }

    override fun onPause() {
        // The "offering discount" flag is only true while this screen is visible; onStart and
        // onResume set it again under the same condition as onCreate.
        userPrefs.putBoolean("prefsKeyOfferingDiscount", false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.canShow("upgradeScrollable"))
            userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onStart() {
        super.onStart()
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.canShow("upgradeScrollable"))
            userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override var isPurchasing: Boolean
        get() = false
        set(value) {}

    fun isDiscountAnnual() = discountProductLine.contains("annual")

    /**
     * Any product id containing ".discount." maps to the discount details, everything else to the
     * full-price details.
     */
    override fun getSkuDetails(product: String) = if (product.contains(".discount.")) discountDetails else fullPriceDetails

    override fun onSkuDetailsLoaded(allSkuDetails: List<SkuDetails>) {
        // Fallback ids follow the line's period; withFlavor is applied to each id before matching.
        val fullPriceSkus = getSubscriptionProductIds(fullPriceProductLine, listOf(if (fullPriceProductLine.contains("annual")) "com.dorderio.pro.yearly.2" else "com.dorderio.pro.monthly.2")).map { it.withFlavor() }
        val discountSkus = getSubscriptionProductIds(discountProductLine, listOf(if (isDiscountAnnual()) "com.dorderio.pro.yearly.discount.2" else "com.dorderio.pro.monthly.discount.1")).map { it.withFlavor() }
        // Sorting by position in the id list picks the earliest-listed id that Play returned, e.g.
        // with ids [A, B] and both loaded, A wins; none matching leaves null.
        fullPriceDetails = allSkuDetails.asSequence().filter { it.sku in fullPriceSkus }.sortedBy { fullPriceSkus.indexOf(it.sku) }.firstOrNull()
        discountDetails = allSkuDetails.asSequence().filter { it.sku in discountSkus }.sortedBy { discountSkus.indexOf(it.sku) }.firstOrNull()

        // Card prices don't depend on SKU details, so only the Google view is refreshed here.
        if (paymentMethod == PaymentMethod.GOOGLE)
            updatePrices(paymentMethod)
    }

    @SuppressLint("SetTextI18n")
    override fun updatePrices(paymentMethod: PaymentMethod) {
        var isAnnual = fullPriceProductLine.contains("annual")
        var isDiscountAnnual = isDiscountAnnual()

        var fullPrice: Double
        val discountPrice: Double
        val discountFormatted: String

        when (paymentMethod) {
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                val defaultDiscountPrice = if (isDiscountAnnual) 35.6 else 4.95

                fullPrice = fullPriceDetails?.run {
                    // A positive introductory price is preferred; micros divide by one million, so
                    // 35600000 becomes 35.6.
                    val micros = if (introductoryPriceAmountMicros > 0L) introductoryPriceAmountMicros else priceAmountMicros
                    micros / 1_000_000.0
                } ?: if (isAnnual) 59.4 else 9.95

                discountPrice = discountDetails?.run {
                    val micros = if (introductoryPriceAmountMicros > 0L) introductoryPriceAmountMicros else priceAmountMicros
                    micros / 1_000_000.0
                } ?: defaultDiscountPrice

                discountFormatted =
                    discountDetails?.run { if (introductoryPriceAmountMicros > 0L) introductoryPrice else price }
                        ?: defaultDiscountPrice.formatUsdPrice()

                // With real details the period comes from the SKU containing ".yearly.",
                // overriding the guess from the product line name.
                fullPriceDetails?.sku?.let { isAnnual = it.contains(".yearly.") }
                discountDetails?.sku?.let { isDiscountAnnual = it.contains(".yearly.") }
            }
            PaymentMethod.CARD -> {
                // Card prices come from default prefs, falling back to 59.4/9.95 full and
                // 35.6/4.95 discounted.
                fullPrice = defaultPrefs().getDouble(
                    if (isAnnual) "annualSubscriptionPrice" else "monthlySubscriptionPrice",
                    if (isAnnual) 59.4 else 9.95
                )
                discountPrice = defaultPrefs().getDouble(
                    if (isDiscountAnnual) "annualDiscountSubscriptionPrice" else "monthlyDiscountSubscriptionPrice",
                    if (isDiscountAnnual) 35.6 else 4.95
                )
                discountFormatted = discountPrice.formatUsdPrice()
            }
        }

        // Bring the full price to the same period as the discounted one
        if (isAnnual && !isDiscountAnnual) {
            tvPriceDiscounted.text = R.string.only_s_per_month.getString(discountFormatted).toDisplayText()
            fullPrice /= 12
        } else if (!isAnnual && isDiscountAnnual) {
            fullPrice *= 12
            tvPriceDiscounted.text = R.string.only_s_per_year.getString(discountFormatted).toDisplayText()
        } else
            tvPriceDiscounted.text = (if (isDiscountAnnual) R.string.only_s_per_year else R.string.only_s_per_month)
                .getString(discountFormatted).toDisplayText()

        // Weekly figure from the discount price: yearly 35.6 / 52 ≈ 0.685, monthly 12 × 4.95 / 52
        // ≈ 1.142.
        val weeklyPrice = formatPrice(discountFormatted, (if (isDiscountAnnual) 1 else 12) * discountPrice / 52)
        // Appends the weekly price in gray brackets to the text set just above, then parses the
        // whole string as HTML.
        tvPriceDiscounted.text = ("${tvPriceDiscounted.trimmedText}<font color='${getColorCompat(R.color.gray6).toHexString()}'>" +
            "${R.string.s1_s2_in_brackets.getString("", R.string.s_per_week.getString(weeklyPrice))}</font>").fromHtml()

        val discountOff = Iab.percentOff(discountPrice, fullPrice)

        tvUpgradeTitle?.text = R.string.get_pro_plus_at_d_percent_off.getString(discountOff)

        // The underline is hidden when the localized title carries no " Off" suffix, no '%' and no
        // locale percent sign.
        if (tvUpgradeTitle?.trimmedText?.let { !it.endsWith(" Off") && !it.contains('%') && !it.contains(getPercentSafe(appLocale())) } == true)
            ivUnderline?.visibility = View.GONE

        // Strips up to two trailing ASCII exclamation marks, then one full-width one.
        tvSave?.text = R.string.save_d.getString(discountOff).removeSuffix("!").removeSuffix("!").removeSuffix("！")
    }

    override fun dismissProgress() {
        super.dismissProgress()
        updatePrices(paymentMethod)
    }

    /**
     * The spinner position indexes PaymentMethod.values(), so the adapter must list methods in
     * enum order.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = updatePrices(PaymentMethod.values()[position])

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit

    /**
     * Keys here match those read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("COUNTER", secondsLeft)
        outState.putBoolean("REACTED", reacted)
        outState.putString("FULL_PRICE_PRODUCT_LINE", fullPriceProductLine)
        outState.putString("PRODUCT_LINE", discountProductLine)
    }

    override fun onScrollChanged() {
        super.onScrollChanged()

        // The do/while(false) lets break exit early when the scroll view is gone.
        do {
            val scrollView = scrollView ?: break
            val scroll = scrollView.scrollY
            val h = scrollView.height

            // Setting -1 or 1 - h before animating marks the counter as moving, so repeated scroll
            // events don't restart the animation; e.g. with h = 1000, scrolling to 300 hides it
            // only from exactly 0, and scrolling to 600 shows it only from exactly -1000.
            if (scroll < h / 2) {
                if (clFloatingCounter.translationY == 0f) {
                    clFloatingCounter.translationY = -1f
                    clFloatingCounter.animate().translationY(-h.toFloat())
                }
            } else if (clFloatingCounter.translationY == -h.toFloat()) {
                clFloatingCounter.translationY = 1f - h
                clFloatingCounter.animate().translationY(0f)
            }
        } while (false)
    }
}
