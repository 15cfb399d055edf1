/*
 * Shows the credit packs, lets the user pick one along with a payment method, and starts the
 * purchase of the selected pack. onCreate wires the pack cards and the payment spinner, then fills
 * the labels from preference defaults. onStart calls setup, and onSetupDone then queries the
 * products. onSkuDetailsLoaded caches the SkuDetails by product id and redraws the labels with
 * store data. The selected pack lives in selectedProduct. Pack views are found through ids built
 * from a 1-based position in productTitles, so productTitles must follow the layout's order.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.withFlavor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.fadeVisibility
import com.dorderio.core.util.parseIntegerPlain
import com.dorderio.invitations.R
import com.android.billingclient.api.BillingResult
import app.display.applyHorizontalInsetPadding
import app.display.applyWindowInsetPadding
import app.display.backgroundColor
import app.display.defaultPrefs
import app.display.formattedString
import app.display.put
import app.display.quantityString
import app.display.resInteger
import app.display.resString
import app.display.setOnApplyWindowInsets
import app.display.toResourceId
import app.callbacks2.AppConfig
import app.core.fromHtml
import app.core.logException
import app.display.setBottomInset

/**
 * A screen where the user can select one of the credit packs and buy it with the chosen payment method.
 */
class CreditPacksActivity : ToolbarActivity(), CreditsIab {

    /**
     * A null lookup is not kept as a hit, because getOrPut treats a stored null as absent and
     * calls findViewById again.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    internal fun findViewByIdCached(id: Int) = viewCache.getOrPut(id) { findViewById(id) }

    private var billingHelperInstance: BillingHelper? = null

    /**
     * The helper is created on first access, so onDestroy builds one just to end it if nothing
     * touched it earlier.
     */
    override val billingHelper: BillingHelper
        get() {
            if (billingHelperInstance == null)
                billingHelperInstance = BillingHelper()

            return billingHelperInstance!!
        }

    override val logTag = "Credit IAB"

    var promoCode: String? = ""

    override val productIds = AppConfig.creditPacks

    internal val skuDetailsById = mutableMapOf<String /* product id */, SkuDetails>()

    /** Just go for credit pack 2 as the default pressed item */
    @JvmField
    internal var selectedProduct = productTitles[1]

    override var purchasesToReplace: MutableList<Purchase>? = null

    override var flavor: String? = null

    private var initialTranslationY = 0f

    private var requiredCredits = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readArguments(savedInstanceState)

        setTitle(R.string.buy_credits)

        // The default of 0 means no pack falls below the requirement, so every pack is shown.
        requiredCredits = intent.getIntExtra("argRequiredCredit", requiredCredits)

        // The first card's layout offset becomes the resting offset for every unselected card,
        // while the selected card slides to 0.
        initialTranslationY = (findViewByIdCached(R.id.flProduct1) as FrameLayout).translationY

        // A non-null itemName, set by readArguments or onSaveInstanceState, overrides the default
        // pick.
        selectedProduct = itemName ?: selectedProduct

        (findViewByIdCached(R.id.tvDescription) as com.dorderio.core.view.TextView).text = resString(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).fromHtml()

        bindProductClicks()

        (findViewByIdCached(R.id.sPaymentMethod) as Spinner).adapter = Iab.PaymentMethodAdapter(this)
        (findViewByIdCached(R.id.sPaymentMethod) as Spinner).onItemSelectedListener = this

        (findViewByIdCached(R.id.bBuyCredit) as com.dorderio.core.view.Button).setOnClickListener { pay(selectedProduct) }

        // This runs before any SKU details exist, so amounts come from the preference fallbacks.
        setPaymentMethod2()
        animateProductSelection()

        // This runs on the first creation only, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            presentFeedback("credit packs")
            prefs.put("prefsKeySeenCreditPacksScreen", true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)

        itemName = selectedProduct
    }

    override fun onStart() {
        super.onStart()

        // Billing setup runs on every start, and its completion reaches onSetupDone.
        setup(null)
    }

    override fun onDestroy() {
        billingHelper.endConnection()

        super.onDestroy()
    }

    override fun dismissProgress() {
        // Assigning through the setter runs checkPaymentMethod and redraws the labels for card
        // payment.
        if (requiresCardPayment)
            paymentMethod = PaymentMethod.CARD
    }

    override fun onProductPurchased(sku: String?) {
        dismissProgressAndUnlockOrientation()

        toolbarActivity?.finish()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        paymentMethodView?.visibility = View.GONE

        // The spinner and buttons are registered in the creditPacks holders, with null stored for
        // any missing view.
        creditPacks.dropDown.paymentMethod.set(findViewByIdCached(R.id.sPaymentMethod) as Spinner?)

        creditPacks.button.credits5.set(findViewByIdCached(R.id.bProduct1) as CardView?)

        creditPacks.button.credits10.set(findViewByIdCached(R.id.bProduct2) as CardView?)

        creditPacks.button.credits30.set(findViewByIdCached(R.id.bProduct3) as CardView?)

        creditPacks.button.buy.set(findViewByIdCached(R.id.bBuyCredit) as com.dorderio.core.view.Button?)

        appBarLayout?.applyHorizontalInsetPadding(true)

        (findViewByIdCached(R.id.llRoot) as LinearLayout).setOnApplyWindowInsets {
            setBottomInset(it.systemWindowInsetBottom)
        }

        (findViewByIdCached(R.id.llButtons) as LinearLayout).applyWindowInsetPadding(true, false)

        (findViewByIdCached(R.id.llContent) as LinearLayout).applyWindowInsetPadding(true, false)
    }

    private fun bindProductClicks() {
        // The id suffix is index + 1, so the first title maps to bProduct1.
        productTitles.forEachIndexed { index, productTitle ->
            findViewById<View>("bProduct${index + 1}".toResourceId("id")).setOnClickListener {
                selectedProduct = productTitle
                animateProductSelection()
                // This recomputes the pack labels and the buy button text for the newly selected
                // pack.
                setPaymentMethod2(paymentMethod)
            }
        }
    }

    internal fun animateProductSelection() {
        val translationDuration = resInteger(android.R.integer.config_shortAnimTime)
        productTitles.forEachIndexed { index, productTitle ->
            findViewById<View>("flProduct${index + 1}".toResourceId("id")).animate().translationY(if (productTitle == selectedProduct) 0f else initialTranslationY).setDuration(translationDuration.toLong())
            val vProductSelection = findViewById<View>("vProduct${index + 1}Selection".toResourceId("id"))
            if (productTitle == selectedProduct)
                vProductSelection.fadeOut(translationDuration)
            else
                vProductSelection.fadeVisibility(translationDuration, true)
        }
    }

    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[(findViewByIdCached(R.id.sPaymentMethod) as Spinner?)?.selectedItemPosition ?: 0]
        set(value) {
            // Nothing changes unless checkPaymentMethod invokes the callback.
            checkPaymentMethod(value) {
                (findViewByIdCached(R.id.sPaymentMethod) as Spinner?)?.let {
                    it.setSelection(value.ordinal)
                    setPaymentMethod2(value)
                }
            }
        }

    override fun setPaymentMethod2(paymentMethod: PaymentMethod) {
        productTitles.forEachIndexed { i, pId ->
            val credits = (if (paymentMethod == PaymentMethod.GOOGLE) skuDetailsById[pId]?.description?.parseIntegerPlain() else null)
                ?: when (flavor?.let { pId.replace(".$it.", ".") } ?: pId) {
                    "credits.1.1" -> defaultPrefs().getInt("smallCreditPackAmount", 5)
                    "credits.2.1" -> defaultPrefs().getInt("mediumCreditPackAmount", 10)
                    else -> defaultPrefs().getInt("largeCreditPackAmount", 30)
                }

            val index = i + 1
            // A pack below requiredCredits is hidden unless it is the last one. A hidden selection
            // moves to the next pack, which the loop checks afterwards. With 12 required and
            // amounts 5, 10, 30, packs 1 and 2 hide and the selection ends on pack 3.
            if (credits < requiredCredits && i < productTitles.lastIndex) {
                findViewById<View>("flProduct$index".toResourceId("id")).visibility = View.INVISIBLE
                if (pId == selectedProduct)
                    selectedProduct = productTitles[index]
            } else {
                val price = getPriceText(pId, skuDetailsById[pId], paymentMethod)
                findViewById<TextView>("tvProduct$index".toResourceId("id")).text = quantityString(R.plurals.p_credits, credits)
                findViewById<TextView>("tvProduct${index}Price".toResourceId("id")).text = price
                if (pId == selectedProduct)
                    (findViewByIdCached(R.id.bBuyCredit) as com.dorderio.core.view.Button?)?.text = formattedString(R.string.buy_for_s, price)
            }
        }
    }

    override fun onSkuDetailsLoaded(skuDetails: List<SkuDetails>) {
        // A restored selection is kept only if it still equals itemName. Otherwise the selection
        // resets to the second pack.
        if (selectedProduct != itemName)
            selectedProduct = productTitles[1]

        for (productId in productTitles) {
            // A missing SKU is logged rather than thrown, and that pack keeps its preference-based
            // amount.
            val details = skuDetails.firstOrNull { it.sku == productId }
            if (details != null)
                skuDetailsById[productId] = details
            else
                logException(Exception("Could not find IAB details of $productId"))
        }

        val method = paymentMethod
        // Only Google payment reads SKU descriptions for amounts, so other methods keep their
        // labels.
        if (method == PaymentMethod.GOOGLE)
            setPaymentMethod2(method)
    }

    override fun loadInventory(
        inAppProducts: List<String>?,
        subscriptionProducts: List<String>?,
        onError: ((BillingResult?) -> Unit)?,
        callback: (List<SkuDetails>, List<Purchase>) -> Unit
    ) {
        // Product ids depend on the flavor, so the click listeners are bound again
        if (flavor != null)
            bindProductClicks()

        super.loadInventory(inAppProducts, subscriptionProducts, onError, callback)
    }

    /**
     * The product argument is ignored. The lookup tries the flavored id of the selected pack
     * first, then the plain id.
     */
    override fun getSkuDetails(product: String): SkuDetails? = skuDetailsById[selectedProduct.flavored()] ?: skuDetailsById[selectedProduct]

    fun String.flavored(): String = withFlavor(flavor)

    override fun statusBarColor() = backgroundColor

    override fun navigationBarColor() = backgroundColor

    fun onPurchaseStateChanged(inProgress: Boolean) {}

    fun onBillingUnavailable() {}

    fun onPurchasesRestored() {}

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override val layoutId get() = R.layout.activity_credit_packs

    /**
     * This is read from the spinner on each access and is not stored.
     */
    private val requiresCardPayment get() = paymentMethod == PaymentMethod.CARD

    override var reason = ""
    override var progressVisible = false

    override fun getSkuForFlavor(flavor: String) = flavor.flavored()

    override fun setFlavorKey(key: String) = key.flavored()

    /**
     * The optional andDo action is passed to queryProducts to run after the query.
     */
    override fun onSetupDone(andDo: (() -> Unit)?) = queryProducts(andDo)

    override fun onFeedbackSent() {}

    override fun onValidationStarted() = dismissProgressAndUnlockOrientation()

    /**
     * Every purchase callback is forwarded to server-side receipt validation.
     */
    override fun onPurchased(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean) =
        validateIabReceiptOnServer(purchase, productDetails, justPurchased)
}
