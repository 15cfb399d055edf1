/*
 * Runs a marketplace checkout cart. It totals the price and credits of the selected items, lets
 * the user choose credits, Google Pay or card, starts the purchase through GooglePay's
 * startPayment, and turns the returned assets into licenses. Implementations supply the views and
 * the mutable cart state, and setUpLicenses and setUpButtons wire up the screen. The action button
 * refreshes owned licenses and credit in parallel before calling pay, preparePayment snapshots the
 * cart into payingItems, and onPaid checks the server's assets against that snapshot before
 * onLicensed announces them. Instances coordinate through posted Events keyed by their hashCode,
 * and isPaying and paymentMethod are written to the state Bundle and read back.
 */
package com.dorderio.app.utilities

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.Size
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.animateVisibility
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fetchBitmap
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.mediaTypeName
import com.dorderio.core.util.resizeTo
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.PaymentConfiguration
import app.callbacks2.AppConfig
import app.display.colorOf
import app.display.formatStringOf
import app.display.hexOf
import app.display.intPref
import app.display.pluralOf
import app.display.stringOf
import com.dorderio.app.utilities.userPrefs
import app.model.BrandKitItem
import app.model.MediaAsset
import org.json.JSONArray
import org.json.JSONObject
import app.callbacks2.Analytics
import app.core.fromHtml
import app.core.logInfo
import app.core.openInBrowser
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.app.utilities.reportError
import app.core.stackTraceOf
import kotlin.math.max

/**
 * A UI element for processing payments for [MarketplaceItem]s encapsulated within an implementation
 * of [GooglePay].
 */
interface LicensePayment : GooglePay {
    /**
     * Each view is nullable and every use below goes through a safe call, so a screen without one
     * of them skips that update.
     */
    val actionButton: TextView?
    val creditsLabel: TextView?
    val totalLabel: TextView?
    val addToAssetsButton: TextView?
    val trialNoticeView: TextView?
    val paymentMethodField: EditText?
    val paymentMethodLayout: TextInputLayout?

    val creditsRequired: Int
        get() = selectedItems.asSequence().map(MarketplaceItem::requiredCredits).sum()

    /**
     * Summed across the whole cart, so credit items contribute their price too.
     */
    override val price: Double
        get() = selectedItems.asSequence().map(MarketplaceItem::price).sum()

    override val productId: String

    /**
     * Restored from its saved ordinal in setUpButtons, forced to GOOGLE_PAY by checkIsReadyToPay
     * when cardWidget has no tag, and replaced by cmdExecuteAction events addressed to this
     * instance's hashCode.
     */
    var paymentMethod: PaymentMethod
    var brandKitContext: BrandKitContext

    /**
     * The cart. pay and cmdNotifyProUnlocked swap in a filtered copy while payWithCredits runs and
     * put the old list back afterwards, and onLicensed's default argument removes the paid items
     * from it.
     */
    var selectedItems: MutableList<MarketplaceItem>
    /**
     * Snapshot of the cart taken by preparePayment; onPaid matches returned assets against it, so
     * it must still describe the request in flight when the response arrives.
     */
    var payingItems: List<MarketplaceItem>
    /**
     * Assets already delivered; onLicensed appends to it after resetAssets while the cart still
     * has items.
     */
    var assets: List<BrandKitItem>

    // State
    var isPaying: Boolean
    /**
     * pay checks this when doubleClickPrevention is on and returns early if it is false.
     */
    val canPay: Boolean get() = isSignInFlowStarted

    /** True when every item in the cart is paid for with credits. */
    val allUseCredits: Boolean
        get() = selectedItems.all { it.requiredCredits > 0 }

    fun setSummary(summary: String)
    fun resetAssets()
    fun showProcessing()

    /** No request is running, so input is taken. */
    val isSignInFlowStarted: Boolean

    /** Drops [licenseId] from the cart; [byUser] when the user removed it. */
    fun onRemoveFromCart(licenseId: String, byUser: Boolean) = setLicenseEnabled(licenseId, false)

    /** Pays for the items of the cart with the user's credits. */
    fun payWithCredits() = preparePayment(null)

    /**
     * Enabling only resets assets; disabling also posts cmdRemoveFromCart with the license ID and
     * the activity's hashCode, or 0 without an activity.
     */
    fun setLicenseEnabled(licenseId: String, enabled: Boolean) {
        resetAssets()

        if (!enabled) {
            Event("cmdRemoveFromCart", licenseId, toolbarActivity?.hashCode() ?: 0).post(0L)
        }
    }

    override fun setupGooglePay(savedInstanceState: Bundle?, activity: ToolbarActivity) {
        // Uses the test key unless the build is release or pre-release.
        val publishableKey = stringOf(
            if (!AppConfig.release && !AppConfig.preRelease) R.string.license_stripe_key_test
            else R.string.license_stripe_key_live
        )
        // Stripe must be configured before super.setupGooglePay sets up Google Pay.
        PaymentConfiguration.init(activity, publishableKey)

        // A changed key clears the cached jsonFactory, so a factory built for the previous key is
        // not used.
        if (publishableKey != GooglePay.GooglePayState.stripeKey) {
            GooglePay.GooglePayState.stripeKey = publishableKey
            GooglePay.GooglePayState.jsonFactory = null
        }

        super.setupGooglePay(savedInstanceState, activity)
    }

    fun setUpLicenses(savedInstanceState: Bundle?) {
        payingItems = emptyList()
        assets = emptyList()

        // Counts items per priceCodeOrCredits, sorts by key with a null key first, and joins them
        // as count_key: codes A, B, A give "2_A, 1_B".
        val countByPriceCode = LinkedHashMap<String?, Int>()
        for (item in selectedItems) {
            countByPriceCode[item.priceCodeOrCredits] = (countByPriceCode[item.priceCodeOrCredits] ?: 0) + 1
        }
        setSummary(countByPriceCode.entries.asSequence().sortedBy { it.key }.joinToString { (key, count) -> "${count}_$key" })

        // Analytics and the credit fetch run only on first creation, the fetch only when some item
        // needs credits; after recreation only isPaying is read back.
        if (savedInstanceState == null) {
            Analytics.logEvent("License payment", mapOf("product" to productId))

            if (selectedItems.any { it.requiredCredits > 0 })
                fetchCredit(toolbarActivity, null)
        } else
            isPaying = savedInstanceState.getBoolean("IS_PAYING")
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setUpButtons(savedInstanceState: Bundle?) {
        setupCardForm(savedInstanceState)

        // The saved ordinal indexes PaymentMethod.values(), so reordering the enum changes what a
        // restored screen selects.
        paymentMethod = savedInstanceState?.let { PaymentMethod.values()[it.getInt("PAYMENT_METHOD")] } ?: paymentMethod

        if (isPaying)
            paymentView?.animateVisibility(View.VISIBLE)

        // Returning true consumes every touch, so the field never handles input itself; lifting a
        // finger while not paying opens the method picker, whose choice comes back as
        // cmdExecuteAction tagged with this hashCode.
        paymentMethodField?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && !isPaying)
                selectPaymentMethod(toolbarActivity, hashCode(), paymentMethod)
            true
        }

        updatePriceLabel()

        // Shown only in the company flow with assets_manage permission; the label names workspace
        // or personal assets according to brandKitContext and follows each new choice.
        if (isCompanyFlow && hasPermission("assets_manage")) {
            addToAssetsButton?.text = formatStringOf(
                R.string.add_to_s,
                stringOf(if (brandKitContext.isCompany) R.string.workspace_assets else R.string.my_assets)
            )
            addToAssetsButton?.setOnClickListener {
                selectBrandKitContext(toolbarActivity) {
                    brandKitContext = it
                    addToAssetsButton?.text = formatStringOf(
                        R.string.add_to_s,
                        stringOf(if (it.isCompany) R.string.workspace_assets else R.string.my_assets)
                    )
                }
            }
            (addToAssetsButton?.parent as? View)?.visibility = View.VISIBLE
        }

        actionButton?.setOnClickListener {
            // Owned licenses and credit have to be up to date before paying
            val paymentMethod = paymentMethod
            val creditBasedLicenses = selectedItems.filter { it.requiredCredits > 0 }
            // Flags shared by the two parallel fetches; whichever callback arrives second finds
            // both loaded flags set and acts, and a failure in either shows the error instead of
            // paying.
            var error = false
            var licensesLoaded = false
            var creditLoaded = false

            fun payIfLoaded() {
                if (creditLoaded && licensesLoaded) {
                    paymentView?.animateVisibility(View.GONE)

                    if (error) {
                        setPaying(false)
                        showError(toolbarActivity)
                    } else
                        pay(paymentMethod, creditBasedLicenses)
                }
            }

            // The progress view stays visible until both fetches return, and payIfLoaded hides it.
            paymentView?.animateVisibility(View.VISIBLE)

            BrandKitContext.USER_ASSETS.fetchLicenses(toolbarActivity, true) { success ->
                if (!success)
                    error = true
                licensesLoaded = true
                payIfLoaded()
            }

            fetchCredit(toolbarActivity) { credit ->
                if (credit == null)
                    error = true
                creditLoaded = true
                payIfLoaded()
            }
        }

        trialNoticeView?.setOnClickListener {
            toolbarActivity?.let { openUpgrade(it, "License payment", false, true) }
        }
    }

    /**
     * The default for creditsUsed removes payingItems from the cart as a side effect and is true
     * only if that changed the cart and left it empty; callers that pass a value skip the removal.
     */
    fun onLicensed(
        licenses: Map<String, Collection<BrandKitItem>>,
        allAssetsPaid: List<BrandKitItem>,
        licensingParams: JSONObject,
        creditsUsed: Boolean = selectedItems.removeAll(payingItems) && selectedItems.isEmpty()
    ) {
        // Other instances receive this and re-enable the licensed IDs, which resets their assets.
        Event("cmdOnLicensed", number = hashCode(), data = payingItems, extra = licenses).post(0L)

        // While the cart still has items, the delivered assets are appended and, during a payment,
        // the processing view is shown.
        if (!creditsUsed) {
            resetAssets()
            assets = assets + allAssetsPaid
            if (isPaying)
                showProcessing()
        }
    }

    /**
     * Returns true on every path. Assets are parsed from the response's info array by their type
     * and cached in brandKitContext before any checks run.
     */
    override fun onPaid(joResponse: JSONObject?, joParams: JSONObject): Boolean {
        val assets = joResponse?.optJSONArray("info")?.let { info ->
            ArrayList<BrandKitItem>().also { list ->
                info.mapJsonObjectsTo(list) { joAsset ->
                    BrandKitAssetType.parseType(joAsset.getString("type"))?.createAsset(joAsset, true)
                }
            }
        }

        if (assets != null)
            brandKitContext.addToCache(assets)

        // Without an info array every paying item counts as missing, which sends control to the
        // license-missing branch.
        var missingLicenses = payingItems

        if (assets != null) {
            // An item is missing when no returned asset carries its license ID; each miss logs the
            // full list of returned assets with their licence fields.
            missingLicenses = payingItems.filter { item ->
                val licenseId = item.licenseId
                val missing = assets.none { it.licenceId == licenseId }

                if (missing) {
                    logInfo("Missing license with ID $licenseId from returned assets " + JSONArray().apply {
                        for (asset in assets) {
                            put(
                                asset.toJson()
                                    .put("licence", asset.licence)
                                    .put("client_code_checking_license_id", asset.licenceId)
                            )
                        }
                    })
                }

                missing
            }
        }

        // Assets with no license ID, or with one that was not requested, are collected and
        // reported at the end, whichever branch runs.
        val redundantAssets = assets?.filter { asset ->
            val licenseId = asset.licenceId
            licenseId == null || payingItems.none { it.licenseId == licenseId }
        } ?: emptyList()

        if (assets != null && missingLicenses.isEmpty()) {
            // Groups the returned assets by license ID in first-seen order: two assets for L1 and
            // one for L2 give {L1: 2 assets, L2: 1 asset}.
            val assetsByLicenseId = LinkedHashMap<String, MutableSet<BrandKitItem>>()

            for (asset in assets) {
                val licenseId = asset.licenceId!!
                val set = assetsByLicenseId[licenseId]
                if (set != null)
                    set.add(asset)
                else
                    assetsByLicenseId[licenseId] = mutableSetOf(asset)
            }

            // Reports, but does not stop on, an EditorElement item whose license came back without
            // a MediaAsset.
            if (payingItems.any { item ->
                    item is EditorElement && assets.none { it.licenceId == item.licenseId && it is MediaAsset }
                }) {
                reportError(
                    Exception(
                        "Unexpected marketplace API result (wrong type for item loaded from vectors endpoint, expecting icon but got image) $joParams, result $joResponse"
                    )
                )
            }

            // When every asset has a thumbnail URL, the licenses are applied at once; otherwise
            // the error is reported and, with an activity, onLicensed waits for the support
            // prompt's done callback.
            if (assets.all { !it.thumbUrl.isNullOrEmpty() })
                onLicensed(assetsByLicenseId, assets, joParams)
            else {
                val e = Exception(
                    "Unusable marketplace API result (missing source URL) for license " +
                            safeForLogs(joParams.toString()) + ", result " + safeForLogs(joResponse.toString())
                )
                reportError(e)

                // Read once so that the null check and the askForSupport call use the same
                // activity.
                val activity = toolbarActivity
                if (activity != null) {
                    activity.askForSupport(
                        "marketplace_api_error_missing_source",
                        done = { onLicensed(assetsByLicenseId, assets, joParams) },
                        fail = {
                            toolbarActivity?.contactSupport(Support.PURCHASE, screenshot = true) { joData ->
                                joData.put("reason", "marketplace_api_error_missing_source")
                                joData.put("request_params", joParams)
                                joData.put("response", joResponse)
                                joData.put("error", safeForLogs(stackTraceOf(e)))
                            }
                        }
                    )
                } else
                    onLicensed(assetsByLicenseId, assets, joParams)
            }
        } else {
            // No licensing happens in this branch; the user is only offered support, with the
            // purchase data of each missing item attached.
            val e = Exception(
                "Unusable marketplace API result (license missing) for license " +
                        safeForLogs(joParams.toString()) + ", result " + safeForLogs(joResponse.toString())
            )
            reportError(e)

            toolbarActivity?.askForSupport(
                "marketplace_api_error_missing_license",
                fail = {
                    toolbarActivity?.contactSupport(Support.PURCHASE, screenshot = true) { joData ->
                        joData.put("reason", "marketplace_api_error_missing_license")
                        joData.put("data", JSONArray().apply {
                            missingLicenses.forEach {
                                put(it.joPurchase)
                            }
                        })
                        joData.put("request_params", joParams)
                        joData.put("response", joResponse)
                        joData.put("error", safeForLogs(stackTraceOf(e)))
                    }
                }
            )
        }

        if (redundantAssets.isNotEmpty()) {
            reportError(
                Exception(
                    "Unexpected marketplace API result (redundant assets not matching any requested license) " +
                            "$joParams, result $joResponse, redundant: ${redundantAssets.joinToString { it.assetId.toString() }}"
                )
            )
        }

        return true
    }

    /**
     * Dispatches by command; several handlers compare event.number with hashCode to tell events
     * for this instance from those for another.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyPaymentProgress" -> {
                // Any event without flag set to true counts as not paying.
                isPaying = event.flag == true
                paymentView?.animateVisibility(if (!isPaying) View.GONE else View.VISIBLE)
            }

            "cmdNotifyCreditChanged" -> updateCredits()

            "cmdNotifyProUnlocked" -> if (isPremiumUser) {
                // Retries a credit payment for the credit items whose businessUpsell matches the
                // user's tier, then restores the full cart; preparePayment has already copied the
                // narrowed list into payingItems.
                val business = isBusinessUser()
                val oldItems = selectedItems
                selectedItems = selectedItems.filterTo(ArrayList()) {
                    it.requiredCredits > 0 && it.businessUpsell == business
                }
                payWithCredits()
                selectedItems = oldItems
            }

            "cmdExecuteAction" -> if (event.number == hashCode())
                paymentMethod = event.data as PaymentMethod

            "cmdOnLicensed" -> if (event.number != hashCode()) {
                @Suppress("UNCHECKED_CAST")
                for (licenseId in (event.extra as Map<String, Set<BrandKitItem>>).keys) {
                    setLicenseEnabled(licenseId, true)
                }
            }

            "cmdNotifyOwnedLicensesChanged" -> {
                // Cart items that are now owned are dropped from the cart and the adapter,
                // cmdRemoveFromCart is posted for each, and they become payingItems so that
                // onLicensed treats them as just paid; nothing happens if none are owned.
                val ownedLicenses = Cache.ownedLicenses
                val licensed = selectedItems.filterTo(ArrayList()) {
                    ownedLicenses.containsKey(it.licenseId)
                }

                if (selectedItems.removeAll(licensed)) {
                    resetAssets()
                    @Suppress("UNCHECKED_CAST")
                    (this as Recycler<MarketplaceItem>).removeAll { ownedLicenses.containsKey(it.licenseId) }

                    for (item in licensed) {
                        setLicenseEnabled(item.licenseId, false)
                    }

                    payingItems = licensed

                    val ownedAssets = ArrayList<BrandKitItem>()
                    for ((_, value) in ownedLicenses) {
                        ownedAssets.addAll(value)
                    }

                    onLicensed(
                        licenses = ownedLicenses,
                        allAssetsPaid = ownedAssets,
                        licensingParams = JSONObject(),
                        creditsUsed = selectedItems.isEmpty()
                    )

                    updateCredits()
                    updatePriceLabel()
                }
            }
        }
    }

    /**
     * The method field is shown when stored credit covers the credit items and at least one item
     * is paid for with money; stored credit below zero counts as 0.
     */
    override fun checkIsReadyToPay() {
        if (max(0, userPrefs().intPref("prefsKeyCredit")) >= creditsRequired &&
            selectedItems.any { it.requiredCredits == 0 }
        )
            paymentMethodLayout?.visibility = View.VISIBLE

        if (cardWidget?.tag == null)
            paymentMethod = PaymentMethod.GOOGLE_PAY
    }

    /**
     * Recomputes the views from stored credit: with 3 credits and a cart needing 5, trial is true,
     * so the method field and card widget hide, the button reads start free trial and the trial
     * notice shows.
     */
    fun updateCredits() {
        val paymentMethod = paymentMethod
        val creditsAvailable = max(0, userPrefs().intPref("prefsKeyCredit"))
        val trial = creditsAvailable < creditsRequired
        val allUseCredits = allUseCredits

        paymentMethodField?.setText(paymentMethod.text)
        paymentMethodLayout?.setStartIconDrawable(paymentMethod.iconId)
        paymentMethodLayout?.setStartIconTintList(
            when (paymentMethod) {
                PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> null
                PaymentMethod.CARD -> ColorStateList.valueOf(colorOf(toolbarActivity, R.color.iconActive))
            }
        )
        // The method field and card widget show only when credit suffices and some item is paid
        // for with money; the card widget also needs CARD to be selected.
        paymentMethodLayout?.visibility = if (!trial && !allUseCredits) View.VISIBLE else View.GONE
        cardWidget?.visibility =
            if (!allUseCredits && paymentMethod == PaymentMethod.CARD && !trial) View.VISIBLE else View.GONE

        creditsLabel?.let { label ->
            label.text = fromHtml(
                pluralOf(
                    R.plurals.p_you_have_d_credits,
                    creditsAvailable,
                    hexOf(colorOf(label.context, R.color.orange))
                )
            )
            label.visibility = if (selectedItems.any { it.requiredCredits > 0 }) View.VISIBLE else View.GONE
        }

        // Trial takes precedence over allUseCredits when the label is chosen.
        actionButton?.setText(
            when {
                trial -> R.string.start_free_trial
                allUseCredits -> R.string.use_credit
                else -> R.string.buy_and_use
            }
        )

        trialNoticeView?.visibility = if (!trial) View.GONE else View.VISIBLE
    }

    /**
     * Shows the price plus credits when both are positive, credits alone when there is no price,
     * and otherwise the formatted price even at 0.0; 4.99 and 2 credits give the price, then "+",
     * then the credits plural.
     */
    fun updatePriceLabel() {
        val credits = creditsRequired
        val price = this.price
        totalLabel?.text =
            when {
                credits > 0 && price > 0.0 ->
                    "${formatPrice(price)} + ${pluralOf(R.plurals.p_credits, credits)}"
                credits > 0 ->
                    pluralOf(R.plurals.p_credits, credits)
                else ->
                    formatPrice(price)
            }
    }

    /**
     * Returns null until the app config is loaded. Only items paid with money count: each
     * provider's config entry, with shutterstock in place of sstk, must enable Google Pay, and a
     * missing flag means enabled only outside release and pre-release builds. A cart of credit
     * items alone leaves the list empty, so the passed value is returned.
     */
    override fun isGooglePayEnabled(googlePayEnabled: Boolean?): Boolean? {
        if (Dorderio.config == null) return null

        val providers = selectedItems.mapNotNullTo(ArrayList()) {
            if (it.requiredCredits > 0) null else it.provider
        }

        val allEnabled = providers.all { provider ->
            Dorderio.config?.optJSONObject(provider.replace("sstk", "shutterstock"))
                ?.optBoolean("google_pay_enabled", !AppConfig.release && !AppConfig.preRelease) == true
        }

        return if (allEnabled) googlePayEnabled else false
    }

    /** Sets the paying state and tells the screens that show payment progress. */
    fun setPayingState(paying: Boolean) = setPaying(paying)

    /**
     * Posting cmdNotifyPaymentProgress lets every listening screen, this one included, update its
     * progress view.
     */
    @JvmName("setPayingAndNotify")
    private fun setPaying(paying: Boolean) {
        isPaying = paying
        Event("cmdNotifyPaymentProgress", flag = paying).post(0L)
    }

    /**
     * payFor feeds only the credit check and the analytics; the payment itself uses the cart.
     */
    fun pay(
        paymentMethod: PaymentMethod,
        payFor: List<MarketplaceItem> = selectedItems.filter { it.requiredCredits > 0 },
        doubleClickPrevention: Boolean = true
    ) {
        val requiredCredits = payFor.asSequence().map(MarketplaceItem::requiredCredits).sum()

        // Returns without touching isPaying when input is blocked or the cart is empty.
        if ((doubleClickPrevention && !canPay) || selectedItems.isEmpty()) return

        // This branch needs requiredCredits above zero, so payFor is non-empty and first() has an
        // item. Business upsell items open the upgrade URL; otherwise the shortage is logged with
        // the first license and the count of the others before the upgrade screen opens.
        if (max(0, userPrefs().intPref("prefsKeyCredit")) < requiredCredits) {
            setPaying(false)

            if (selectedItems.any { it.businessUpsell }) {
                toolbarActivity?.let {
                    it.openInBrowser(AppConfig.upgradeUrl())
                }
            } else {
                val licenseType = payFor.first().contentType?.toLowerCaseUs() ?: "image"
                Analytics.logEvent(
                    "Insufficient credits for $licenseType", mapOf(
                        licenseType to payFor.first().licenseId,
                        "extra_licenses" to (payFor.size - 1).toString()
                    )
                )
                toolbarActivity?.let { openUpgrade(it, "Use paid $licenseType", false, true) }
            }
        } else if (selectedItems.any { it.requiredCredits > 0 }) {
            // Credit items go first: the cart is narrowed while preparePayment copies it into
            // payingItems, then the full list is put back, so items paid with money wait for a
            // later pay call.
            val oldItems = selectedItems
            selectedItems = selectedItems.filterTo(ArrayList()) { it.requiredCredits > 0 }
            setPaying(true)
            payWithCredits()
            selectedItems = oldItems
        } else if (paymentMethod == PaymentMethod.GOOGLE || paymentMethod == PaymentMethod.GOOGLE_PAY) {
            setPaying(true)
            // Google Pay requests the payment data here, and the flow continues outside this
            // method.
            requestPaymentData(null, null)
        } else if (paymentMethod == PaymentMethod.CARD) {
            setPaying(true)
            // The card callback clears isPaying directly, without posting
            // cmdNotifyPaymentProgress.
            cardWidget?.let {
                it.submitCard {
                    isPaying = false
                }
            }
        }
    }

    /**
     * Snapshots the cart into payingItems, builds items from each item's purchase JSON, adds the
     * company assignment when there is a current company, and passes whether any and whether all
     * items use credits.
     */
    override fun preparePayment(token: String?, tokenData: String?) {
        payingItems = selectedItems.toList()

        val joParams = JSONObject().put("items", JSONArray().apply {
            payingItems.forEach { put(it.joPurchase) }
        })

        currentCompany()?.let { company ->
            joParams.put("assign_to", if (brandKitContext.isCompany) "company" else "membership")
            joParams.put("company_domain", company.domain)
        }

        startPayment(
            token,
            tokenData,
            joParams,
            paymentMethod,
            payingItems.any { it.requiredCredits > 0 },
            payingItems.all { it.requiredCredits > 0 }
        )
    }

    /**
     * These keys must match the ones read in setUpButtons and setUpLicenses.
     */
    override fun saveCardState(outState: Bundle) {
        super.saveCardState(outState)

        outState.putInt("PAYMENT_METHOD", paymentMethod.ordinal)
        outState.putBoolean("IS_PAYING", isPaying)
    }

    /**
     * Binds one cart row: the description, the price and a thumbnail, with a remove button.
     */
    class ViewHolder(
        recycler: Recycler<MarketplaceItem>,
        view: View
    ) : RecyclerViewHolder<MarketplaceItem>(recycler, view, true) {
        val ivImage: ImageView = view.findViewById(R.id.ivImage)
        val tvDescription: TextView = view.findViewById(R.id.tvDescription)
        val tvPrice: TextView = view.findViewById(R.id.tvProductPrice)

        init {
            // Removal is ignored while a payment runs; otherwise the row leaves the adapter and
            // the license is disabled, which posts cmdRemoveFromCart.
            setOnPositionClickListener(view.findViewById<View>(R.id.bRemove)) { position ->
                (getRecycler() as? LicensePayment)?.let { payment ->
                    if (!payment.isPaying) {
                        val removed = recycler.remove(position)!!
                        payment.setLicenseEnabled(removed.licenseId, false)
                    }
                }
            }
        }

        override fun bindItem(position: Int, item: MarketplaceItem) {
            tvDescription.text = item.description
            tvPrice.text = item.formattedPrice

            val thumbSize = item.thumbSize

            // Without a thumbUrl, the best thumbnail version is chosen by whether the user signs
            // in as business, read from the fragment if it is a ScreenFragment and otherwise from
            // the activity.
            val url = item.thumbUrl ?: run {
                val fragment = getRecycler()?.fragment as? ScreenFragment
                val signInAsBusiness =
                    if (fragment != null) fragment.signInAsBusiness else getRecycler()?.toolbarActivity2?.signInAsBusiness
                item.getBestThumbVersion(signInAsBusiness == true)?.url
            }

            // With a known positive thumbnail size, the image loads resized to it and cropped from
            // the top-start corner.
            if (thumbSize != null && thumbSize.width > 0f && thumbSize.height > 0f) {
                loadAsap(url)
                    .resizeTo(thumbSize.width, thumbSize.height)
                    .centerCrop(Gravity.TOP or GravityCompat.START)
                    .fetchBitmap(this) {
                        ivImage.setImageBitmap(it)
                    }
            } else {
                // With an unknown size, the image loads once to be measured and again at the
                // cropped size; with integer division, 500 by 1000 gives 400 by 1000 and 1000 by
                // 500 gives 1000 by 400.
                loadAsap(url)
                    .fetchBitmap(this) { bitmap ->
                        // Crop a fifth off the longer side
                        val size = bitmap?.let {
                            if (it.height > it.width)
                                Size((it.width * 4 / 5).toFloat(), it.height.toFloat())
                            else
                                Size(it.width.toFloat(), (it.height * 4 / 5).toFloat())
                        }

                        if (size != null) {
                            loadAsap(url)
                                .resizeTo(size.width, size.height)
                                .centerCrop(Gravity.TOP or GravityCompat.START)
                                .fetchBitmap(this) {
                                    ivImage.setImageBitmap(it)
                                }
                        }
                    }
            }
        }
    }
}
