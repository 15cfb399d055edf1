/*
 * Shows a timed offer for two credit packs, a full one and a discounted one, with a spinner for
 * the payment method and a buy button that always buys the discounted pack. onCreate reads the
 * offer and any saved counter state, and may finish at once when the offer is not allowed.
 * onRestoreState wires the views and starts a one-second countdown on the main-thread handler.
 * onStart begins billing setup, and loaded product details go through onSkuDetailsLoaded into
 * setPaymentMethod2, which renders every price text. The prefs flag prefsKeyOfferingDiscount is
 * true while the screen is started or resumed and false while paused, and each finish records a
 * skip.
 */
package com.dorderio.app.activity

import app.callbacks2.Analytics
import app.callbacks2.PurchaseFlow
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.removeExtension
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.parseIntegerPlain
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.display.applyHorizontalInsetPadding
import app.display.applyWindowInsetPadding
import app.display.defaultPrefs
import app.display.editPrefs
import app.display.getPrefsInt
import app.display.getQuantityStringWithArgs
import app.display.getResourceId
import app.display.putPrefsBoolean
import app.display.stringResource
import app.display.stringResourceFormatted
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_credit_offer.*
import app.core.fromHtmlCompat
import app.core.logThrowable
import com.dorderio.core.util.durationMillisAsDaysDigitalHours

class CreditOfferActivity : ToolbarActivity(), CreditsIab, PurchaseFlow, AdapterView.OnItemSelectedListener {

    companion object {
        const val initialFlag = 0
    }

    private var billingHelperInstance: BillingHelper? = null

    /**
     * Creates one BillingHelper on first access and then reuses it; onDestroy reads this property,
     * so it would create a helper just to end it if none existed yet.
     */
    override val billingHelper: BillingHelper
        get() {
            if (billingHelperInstance == null)
                billingHelperInstance = BillingHelper()
            return billingHelperInstance!!
        }

    var purchases: List<Purchase>? = null

    override var flavor: String? = null

    private var fullPackDetails: SkuDetails? = null
    private var discountPackDetails: SkuDetails? = null

    private lateinit var limitedOffer: LimitedOffer

    @JvmField var reacted = false

    private lateinit var mainThreadHandler: Handler

    override var reason = ""

    override val productIds = listOf("credits.3.full.1", "credits.3.discount.1")

    /**
     * When hideBillingButtonIfUnavailable returns true the method is forced to card before the
     * price texts are refreshed.
     */
    override fun dismissProgress() {
        if (hideBillingButtonIfUnavailable())
            paymentMethod = PaymentMethod.CARD
        setPaymentMethod2()
    }

    /**
     * The first product title is the full pack and the last is the discounted pack, matching how
     * onSkuDetailsLoaded stores their details.
     */
    override fun setPaymentMethod2(value: PaymentMethod) {
        val fullPrice = getPrice(productTitles.first(), fullPackDetails, value)
        val discountedPrice = getPrice(productTitles.last(), discountPackDetails, value)

        val fullPriceText = getPriceText(productTitles.first(), fullPackDetails, value)
        val discountedPriceText = getPriceText(productTitles.last(), discountPackDetails, value)

        // Only Google payments take the pack size from the discounted SKU's description parsed as
        // an integer; for other methods, or when parsing yields null, the pref
        // largeCreditPackAmount is used, defaulting to 30, so a card payment with no pref shows 30
        // credits.
        val off = if (value == PaymentMethod.GOOGLE) discountPackDetails?.description?.parseIntegerPlain() else null
        val discountedAmount = off ?: defaultPrefs().getInt("largeCreditPackAmount", 30)

        tvDescription.text = stringResource(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).fromHtmlCompat()

        tvPriceFull.text = fullPriceText

        tvPriceDiscounted.text = R.plurals.p_s2_for_d1_credits.getQuantityStringWithArgs(discountedAmount, discountedPriceText)

        // The saving shown is whatever Iab.percentOff returns for the discounted price against the
        // full price of the same method.
        tvSave.text = stringResourceFormatted(R.string.save_d, Iab.percentOff(discountedPrice, fullPrice))
    }

    override fun getSkuForFlavor(id: String) = removeExtension(id, flavor)

    /**
     * The full pack's details for its own or the first of this screen's product ids, otherwise the discounted pack's.
     */
    override fun getSkuDetails(product: String): SkuDetails? = when (product) {
        productTitles.first(), productIds.first() -> fullPackDetails
        else -> discountPackDetails
    }

    /**
     * Always reports the back press as handled once the parent's handling has run.
     */
    override fun handleScreenBack(): Boolean {
        super.handleScreenBack()
        return true
    }

    /**
     * Closes the activity returned by toolbarActivity, if any, after clearing progress and the
     * orientation lock.
     */
    override fun onProductPurchased(sku: String?) {
        dismissProgressAndUnlockOrientation()

        toolbarActivity?.finish()
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        paymentMethodView?.visibility = View.GONE

        // Registers the spinner and buy button with the creditPacks hooks so they can be reached
        // by reference.
        creditPacks.dropDown.paymentMethod.set(sPaymentMethod)
        creditPacks.button.buy.set(bBuyCredit)

        appBarLayout?.applyHorizontalInsetPadding(true)
        llBottomHalf.applyWindowInsetPadding(true)

        // Renders the remaining time before the first tick, so a restored counter shows its value
        // at once rather than a second later.
        tvCounter.text = TimeUnit.SECONDS.toMillis(secondsLeft.toLong()).durationMillisAsDaysDigitalHours(TimeUnit.MINUTES.toMillis(1))

        sPaymentMethod.adapter = Iab.PaymentMethodAdapter(this)
        sPaymentMethod.onItemSelectedListener = this

        bBuyCredit.setOnClickListener { pay(productTitles.last()) }
        bSkip.setOnClickListener { finish() }

        // Each non-empty wording value is used as the name of a string resource; if the button
        // lookup throws, the headline lookup is skipped too, and the error is logged at level 6
        // while the default texts stay.
        val offerWording = Dorderio.config?.optJSONObject("pricing")?.optJSONObject("offer_wording")

        if (offerWording != null) {
            var offerWordingToShow: String?

            try {
                offerWordingToShow = offerWording.optNonEmptyString("cta_credits")

                offerWordingToShow?.run {
                    bBuyCredit.setText(getResourceId("string"))
                }

                offerWordingToShow = offerWording.optNonEmptyString("title_credits")

                offerWordingToShow?.run {
                    tvOfferHeadline.setText(getResourceId("string"))
                }
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
        }

        setPaymentMethod2()

        // The countdown only starts while the user has not reacted; a restored reacted flag keeps
        // it stopped.
        if (!reacted)
            mainThreadHandler.postDelayed(countdownTicker, 1000L)
    }

    /**
     * Picks the full and the discounted pack out of the loaded details and shows their prices when paying through Google.
     */
    override fun onSkuDetailsLoaded(skus: List<SkuDetails>) {
        fullPackDetails = skus.find { it.sku == productTitles.first() }
        discountPackDetails = skus.find { it.sku == productTitles.last() }

        val methodSelected = paymentMethod

        // Only a Google selection is refreshed here; other methods keep the texts they already
        // show.
        if (methodSelected == PaymentMethod.GOOGLE)
            setPaymentMethod2(methodSelected)
    }

    /**
     * The getter maps the spinner position to the enum ordinal, using position 0 when there is no
     * spinner; the setter acts only if checkPaymentMethod runs its block and a spinner exists.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[sPaymentMethod?.selectedItemPosition ?: 0]
        set(value) {
            checkPaymentMethod(value) {
                sPaymentMethod?.let {
                    it.setSelection(value.ordinal)
                    setPaymentMethod2(value)
                }
            }
        }

    override val layoutId get() = R.layout.activity_credit_offer

    override var purchasesToReplace: MutableList<Purchase>? = null
    override var progressVisible = false

    override fun setFlavorKey(key: String) = getSkuForFlavor(key)

    override fun onSetupDone(andDo: (() -> Unit)?) = queryProducts(andDo)

    override fun onFeedbackSent() {}

    override fun onValidationStarted() = dismissProgressAndUnlockOrientation()

    override fun onPurchased(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean) =
        validateIabReceiptOnServer(purchase, productDetails, justPurchased)

    /**
     * Starts at 120 seconds and is replaced by the saved COUNTER value after a restore.
     */
    private var secondsLeft = 120

    // Counts the offer down once a second; once it lapses, the offer is skipped if the pricing config asks for it
    private val countdownTicker = object : Runnable {
        override fun run() {
            // Decremented before any check, so starting from 120 the 120th tick reaches 0 and
            // stops rescheduling.
            secondsLeft--

            if (!isLoggedIn()) {
                // A logged-out user leaves at once, and finish still records the skip.
                finish()
                return
            }

            tvCounter?.text = TimeUnit.SECONDS.toMillis(secondsLeft.toLong()).durationMillisAsDaysDigitalHours(TimeUnit.MINUTES.toMillis(1))

            if (!isDestroyed) {
                if (!reacted) {
                    if (secondsLeft > 0) {
                        mainThreadHandler.postDelayed(this, 1000L)
                    } else if (!isProgressShowing()) {
                        Analytics.logEvent("Timed credit offer lapsed", mapOf("reason" to reason))
                        if (Dorderio.config?.optJSONObject("pricing")?.optBoolean("lapse_offers") == true)
                            // Clicking skip goes through finish, which records the lapsed offer as
                            // skipped.
                            bSkip.callOnClick()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without an OFFER extra a default credits offer with empty text and zero is used.
        limitedOffer = intent.extras?.getJsonExtraFromBundle("OFFER", object : TypeToken<LimitedOffer>() {}) ?: LimitedOffer("credits", "", 0)

        if (savedInstanceState != null) {
            secondsLeft = savedInstanceState.getInt("COUNTER")
            reacted = savedInstanceState.getBoolean("REACTED")
        } else {
            putPrefsBoolean(userPrefs(), "prefsKeySeenCreditPacksScreen", true)
        }

        // The handler is created before super.onCreate, since onRestoreState posts the ticker to
        // it.
        mainThreadHandler = Handler(Looper.getMainLooper())

        super.onCreate(savedInstanceState)
        readArguments(savedInstanceState)

        val offerLimitRepeat = getPrefsInt(userPrefs(), "prefsKeyLimitedOfferRepeat")
        // The repeat count is appended to reason, so with a count of 2 reason becomes " 2" for
        // analytics and the lapse event.
        if (offerLimitRepeat > 0) {
            reason += " $offerLimitRepeat"
        }

        if (savedInstanceState == null) {
            presentFeedback("credit packs")

            Analytics.logPresentOffer("credits", reason)
        }

        // Only on a fresh launch not coming from a redirect: when credits may not be shown, the
        // screen finishes, is marked reacted, and onCreate returns before the offering flag is
        // set.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null)
            if (!limitedOffer.canShowType("credits", null))
                finish().also { reacted = true }?.let { return }

        putPrefsBoolean(userPrefs(), "prefsKeyOfferingDiscount", true)
    }

    override fun onDestroy() {
        // Ends the billing connection before the parent tears the activity down.
        billingHelper.endConnection()
        super.onDestroy()
    }

    override fun onEventMainThread(e: Event) {
        super<CreditsIab>.onEventMainThread(e)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        super<CreditsIab>.onItemSelected(parent, view, position, id)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { /* No-op */
    }

    override fun onPause() {
        // Cleared while paused; onStart and onResume set it again only when redirected or when the
        // offer may still be shown.
        putPrefsBoolean(userPrefs(), "prefsKeyOfferingDiscount", false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.canShowType("credits"))
            putPrefsBoolean(userPrefs(), "prefsKeyOfferingDiscount", true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)

        // Saved after the parent's state so a recreated screen resumes the countdown and the
        // reacted flag.
        outState.putInt("COUNTER", secondsLeft)
        outState.putBoolean("REACTED", reacted)
    }

    override fun onStart() {
        super.onStart()
        // Billing setup starts on every start with no follow-up action; onSetupDone then queries
        // the products.
        setup(null)

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.canShowType("credits", null))
            putPrefsBoolean(userPrefs(), "prefsKeyOfferingDiscount", true)
    }

    override fun finish() {
        // Every call here counts as a skip: the time is stored and the repeat count grows by one,
        // so a count of 1 becomes 2; commit writes synchronously before the screen closes.
        editPrefs(userPrefs())
            .putBoolean("prefsKeySkippedCreditsOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", getPrefsInt(userPrefs(), "prefsKeyLimitedOfferRepeat") + 1)
            .commit()

        super.finish()
    }

    /**
     * These purchase callbacks do nothing on this screen.
     */
    fun onPurchaseStateChanged(inProgress: Boolean) {}

    fun onPurchaseCancelled() {}

    fun onPurchaseFlowStarted() {}
}
