/*
 * Runs a checkout screen for licensing marketplace items: it shows them in a recycler list and
 * hands the payment steps to LicensePayment members such as pay, preparePayment and onLicensed.
 * onCreate builds the list from the intent's "argLicenseables" extra or its single "item" extra,
 * merges it with a cart shared by every instance, and sets up licenses and Google Pay before the
 * base onCreate runs. The cart outlives each screen. finish refills it when addToCart is set, an
 * export empties it, and licensing or removal drops matching licenseIds. Stripe card tokens and
 * Google Pay tokens both end in preparePayment.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import app.model.BrandKitItem
import com.dorderio.app.model.Event
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.addAssetsToBrandKit
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getJsonExtraFromIntent
import com.dorderio.core.util.toJsonWithType
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.Token
import app.core.AppLogger
import org.json.JSONException
import org.json.JSONObject
import app.display.ResourceHelper

abstract class LicensePaymentActivity : RecyclerActivity<MarketplaceItem>(), LicensePayment {
    private class ItemToken : TypeToken<MarketplaceItem>()
    private class LicenseablesToken: TypeToken<List<MarketplaceItem>>()
    private class LicenseablesListToken: TypeToken<MutableList<MarketplaceItem>>()

    companion object {
        /**
         * Held in the companion, so every instance of this screen reads and changes the same list,
         * and it keeps its contents after a screen finishes.
         */
        val cart: MutableList<MarketplaceItem> = mutableListOf()
    }

    lateinit var googlePayClient: GooglePay.GooglePayClient
    /**
     * Null means the Google Pay setting has not been set yet; supportsGooglePay passes it through
     * isGooglePayEnabled.
     */
    var paymentEnabled: Boolean? = null

    var selectedItem: MarketplaceItem? = null
    var collapsed = false
    var addToCart = false

    lateinit var productVar: String
    lateinit var licenseables: MutableList<MarketplaceItem>
    lateinit var licensed: List<MarketplaceItem>

    lateinit var previouslyLicensedAssets: List<BrandKitItem>
    override var isPaying = false

    override var paymentMethod = PaymentMethod.CARD
        set(value) {
            field = value
            // Runs on each assignment; selectPaymentMethod skips equal values, so credits are
            // recomputed only on a real change.
            updateCredits()
        }

    override val isSignInFlowStarted get() = progressVisibility != View.VISIBLE

    override fun markLoaded() { }

    override var walletClient: GooglePay.GooglePayClient get() = googlePayClient

        set(client) { googlePayClient = client }

    override fun onCreate(savedInstanceState: Bundle?) {
        val item = intent.extras?.getJsonExtraFromBundle("item", ItemToken())
        // Fallback order: the list extra, then the single item wrapped in a list, then an empty
        // list.
        setVisibleItems(intent.getJsonExtraFromIntent("argLicenseables", LicenseablesListToken()) ?: if (item != null) mutableListOf(item) else ArrayList())
        // A saved flag wins. Otherwise the flag is true when the first entry's licenseId is
        // already in the cart, so reopening a carted item keeps it carted on finish. An empty list
        // gives false.
        addToCart = savedInstanceState?.getBoolean("ADD_TO_CART") ?: (licenses.firstOrNull()?.let { licenseable -> cart.any { it.licenseId == licenseable.licenseId } } ?: false)
        // Merge with the cart, keeping a single entry per license
        val newLicenseables = (licenses.asSequence() + cart).distinctBy(MarketplaceItem::licenseId)
        // Intent entries come first, so they win over cart copies: intent [A] and cart [A', B]
        // give [A, B].
        setVisibleItems(newLicenseables.toMutableList())
        // Without an item extra, the first merged entry is selected, which may come from the cart.
        selectedItem = item ?: (licenses.firstOrNull())
        setUpLicenses(savedInstanceState)
        setupGooglePay(savedInstanceState, this@LicensePaymentActivity)
        super.onCreate(savedInstanceState)
        (collapsingToolbar as? CollapsingToolbarLayoutWithScrimListener)?.setScrimListener { enabled ->
            collapsed = enabled
            setLightStatusBar(!enabled)
            supportActionBar?.setHomeAsUpIndicator(
                AppLogger.tintDrawable(
                    ResourceHelper.loadDrawable(
                        this@LicensePaymentActivity,
                        R.drawable.ic_arrow_back_24dp
                    ),
                    themeColor
                )
            )
            invalidateOptionsMenu()
        }

        setTitle(R.string.confirm_and_pay)
    }
    
    fun setVisibleItems(value: MutableList<MarketplaceItem>) { licenseables = value }

    /**
     * licenses, selectedItems and itemsCopy all return the same licenseables list, so changes
     * through one show in the others.
     */
    val licenses: MutableList<MarketplaceItem> get() = licenseables

    override var payingItems: List<MarketplaceItem> get() = licensed

        set(value) { licensed = value }

    override var selectedItems: MutableList<MarketplaceItem>
        get() = licenseables
        set(value) { licenseables = value }

    override val itemsCopy: List<MarketplaceItem> get() = licenses

    override val productId get() = "Licensing"

    /**
     * Reads productVar, which only setSummary assigns; reading it earlier throws for an
     * uninitialized lateinit property.
     */
    override val itemId get() = productVar

    override fun setSummary(value: String) { productVar = value }

    override val currency get() = "USD"

    override var assets: List<BrandKitItem> get() = previouslyLicensedAssets

        set(value) { previouslyLicensedAssets = value }

    override val isCvcLastField get() = false

    override val paymentView: View? get() = findViewById<View>(R.id.progressMain)

    override val toolbarActivity: ToolbarActivity get() = this

    override val isLoading get() = false

    override var supportsGooglePay: Boolean? get() = isGooglePayEnabled(paymentEnabled)
    
        set(value) { paymentEnabled = value }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data)
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        onViewCreated(savedInstanceState)
        setupScrollListener()
        setUpButtons(savedInstanceState)
        // After the views are restored, a screen with nothing to license closes itself.
        if (licenses.isEmpty())
            finish()
    }

    /**
     * Autofill is off when every item is paid with credits.
     */
    override val isAutoFillEnabled get() = !allUseCredits

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveCardState(outState)
        // Saved so that onCreate restores the flag instead of recomputing it from the cart.
        outState.putBoolean("ADD_TO_CART", addToCart)
    }

    override fun setLoading(value: Boolean) {
        logCheckoutStart(value)
        // Only false clears the paying state; true just logs the checkout start.
        if (!value) setPayingState(false)
    }

    override fun selectPaymentMethod(method: PaymentMethod) {
        if (method != paymentMethod)
            paymentMethod = method
    }

    override val paymentMethodName get() = paymentMethod.key

    /** Declared here for the event bus, which finds its subscribers in classes, not in interfaces. */
    override fun onEventMainThread(event: Event) = super<LicensePayment>.onEventMainThread(event)

    fun startPayment() {
        pay(paymentMethod)
    }

    /**
     * Same as startPayment, but with double-click prevention turned off.
     */
    override fun showProcessing() = pay(paymentMethod, doubleClickPrevention = false)

    override fun resetAssets() {
        // Writes the current list back into the intent, so a recreated screen reads it in
        // onCreate.
        intent.putExtra("argLicenseables", licenses.toJsonWithType(LicenseablesToken()))
        updateCredits()
        updatePriceLabel()
    }

    @Throws(JSONException::class)
    override fun isPaymentValid(response: JSONObject?, coupon: JSONObject) = true.also { onPaid(response, coupon) }

    override fun handleToken(token: Token) = preparePayment(token.id)

    override fun onSuccess(result: Token) {
        preparePayment(result.id)
    }

    override fun onLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitItem>>,
        assets: List<BrandKitItem>,
        joParams: JSONObject,
        isExport: Boolean
    ) {
        // Export clears addToCart first, so finish does not put the licensed items back into the
        // cart; finish waits until the brand kit update calls back.
        if (isExport) {
            addToCart = false
            cart.clear()

            setResult(Activity.RESULT_OK)

            addAssetsToBrandKit(assets + previouslyLicensedAssets) {
                finish()
            }
        } else cart.removeAll { assetsByLicenseId.containsKey(it.licenseId) }

        super.onLicensed(assetsByLicenseId, assets, joParams, isExport)
    }

    override fun onRemoveFromCart(licenseId: String, byUser: Boolean) {
        // The cart entry is dropped even if the visible list lacks it; super and the list refresh
        // run only when the visible list changed.
        cart.removeAll { it.licenseId == licenseId }
        if (licenses.removeAll { it.licenseId == licenseId }) {
            super.onRemoveFromCart(licenseId, byUser)
            notifyDataChanged()
        }
        // An empty list closes the screen, unless a payment is in progress.
        if (licenses.isEmpty() && !isPaying)
            finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when {
            item.itemId == R.id.add_to_cart -> {
                // The finish override then copies the current list into the cart.
                addToCart = true
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override val menuId get() = R.menu.add_to_cart

    /**
     * White while the toolbar is expanded, the on-primary color once it is collapsed.
     */
    override val themeColor get() = if (collapsed) ResourceHelper.getOnPrimaryColor(this) else Color.WHITE

    override val topMargin: Int? get() = 4

    override fun finish() {
        // Keep the remaining licenseables in the cart for later
        if (addToCart) {
            // Clearing first makes the cart exactly the current list, dropping entries the user
            // removed.
            cart.clear()
            cart.addAll(licenses)
        }

        super.finish()
    }
}
