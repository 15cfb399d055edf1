/*
 * Abstract fragment that shows the marketplace items to license in a four-column grid and drives
 * the LicensePayment flow for them by card or Google Pay. onCreate reads the list from the
 * "argLicenseables" argument as JSON, and resetAssets writes it back, so a recreated screen sees
 * removals. Stripe tokens from onSuccess or handleToken go to preparePayment by id. onLicensed
 * adds the licensed assets to the brand kit and closes on success, or calls pay again while
 * isPaying is still set.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.core.FragmentUtils
import app.model.BrandKitItem
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.addAssetsToBrandKitQuietly
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.putJsonExtraTyped
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.Token
import org.json.JSONException
import org.json.JSONObject

abstract class LicensePaymentScreen : RecyclerListFragment2<MarketplaceItem>(), LicensePayment {
  fun attachGooglePay() = Unit


  lateinit var productVar: String

  lateinit var licenseables: MutableList<MarketplaceItem>

  override lateinit var payingItems: List<MarketplaceItem>

  override lateinit var assets: List<BrandKitItem>

  override var isPaying = false

  /**
   * Each read returns isGooglePayEnabled applied to the stored value, not the assigned value
   * itself.
   */
  override var supportsGooglePay: Boolean? = null
    get() = isGooglePayEnabled(field)

  override lateinit var walletClient: GooglePay.GooglePayClient

  override var paymentMethod = PaymentMethod.CARD
    set(value) {
      field = value
      // Any assignment reruns updateCredits, even of the same method; selectPaymentMethod skips
      // equal values to avoid that.
      updateCredits()
    }

  override val spanCount: Int get() = 4

  override val isCvcLastField get() = false

  override val topMargin: Int? get() = 4

  override fun restoreInstanceState(savedInstanceState: Bundle?) {
    onViewCreated(savedInstanceState)

    if (isScrollListenerNeeded)
      setupScrollListener()

    setUpButtons(savedInstanceState)

    // A restored screen with nothing left to license closes at once.
    if (licenseables.isEmpty())
      close()
  }

  override fun setSummary(summary: String) {
    productVar = summary
  }

  /**
   * Autofill is turned off when allUseCredits holds, since no card entry is needed then.
   */
  override val isAutoFillEnabled get() = !allUseCredits

  override val itemId get() = productVar

  override val toolbarActivity: ToolbarActivity? get() = FragmentUtils.getToolbarActivity(this)

  /**
   * Also true before the view exists, because a null view gives a visibility that is not VISIBLE.
   */
  override val isSignInFlowStarted: Boolean get() = paymentView?.visibility != View.VISIBLE

  override fun selectPaymentMethod(method: PaymentMethod) {
    if (method != paymentMethod)
      paymentMethod = method
  }

  override val paymentMethodName: String
    get() = paymentMethod.key

  override var selectedItems: MutableList<MarketplaceItem>
    get() = licenseables
    set(value) { licenseables = value }

  override fun setLoading(show: Boolean) {
    super.showProgress(show)
    // Hiding progress also clears the paying state, while showing it leaves isPaying as it was.
    if (!show)
      setPayingState(false)
  }

  @Throws(JSONException::class)
  override fun isPaymentValid(joResult: JSONObject?, joParams: JSONObject): Boolean {
    // Any JSONException from onPaid propagates; otherwise the payment is reported valid whatever
    // joResult holds.
    onPaid(joResult, joParams)
    return true
  }

  override fun resetAssets() {
    // Only written when arguments exist; without this, recreation would reload the removed items.
    arguments?.putJsonExtraTyped("argLicenseables", licenseables, object : TypeToken<MutableList<MarketplaceItem>>() {})
    updateCredits()
    updatePriceLabel()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    // Google Pay is set up before super.onActivityCreated; the !! throws if no toolbar activity is
    // found.
    setupGooglePay(savedInstanceState, FragmentUtils.getToolbarActivity(this)!!)
    super.onActivityCreated(savedInstanceState)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    handleActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // A missing argument gives an empty list, which restoreInstanceState then closes on.
    licenseables = arguments?.getJsonExtraFromBundle("argLicenseables", object : TypeToken<MutableList<MarketplaceItem>>() {})
      ?: ArrayList()
    // Runs before super.onCreate, after licenseables is set, so license setup sees the list.
    setUpLicenses(savedInstanceState)
    super.onCreate(savedInstanceState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    saveCardState(outState)
  }

  override fun onSuccess(result: Token) {
    preparePayment(result.id)
  }

  override fun handleToken(token: Token) {
    preparePayment(token.id)
  }

  override val paymentView: View?
    get() = view?.findViewById(R.id.progressMain)

  override fun showProcessing() {
    // Double-click prevention is off so this retry call from onLicensed is not ignored.
    pay(paymentMethod, doubleClickPrevention = false)
  }

  override fun onLicensed(
    assetsByLicenseId: Map<String, Collection<BrandKitItem>>,
    assets: List<BrandKitItem>,
    joParams: JSONObject,
    success: Boolean
  ) {
    if (success) {
      // Here assets is the parameter and this.assets the property; both lists go into the brand
      // kit together.
      activity?.addAssetsToBrandKitQuietly(assets + this.assets)
      close()
    } else if (isPaying) {
      showProcessing()
    }

    super.onLicensed(assetsByLicenseId, assets, joParams, success)
  }

  override fun onRemoveFromCart(licenseId: String, userAction: Boolean) {
    // For an id not in the list, removeAll returns false, so super and refreshAdapter are skipped.
    if (licenseables.removeAll { it.licenseId == licenseId }) {
      super.onRemoveFromCart(licenseId, userAction)
      refreshAdapter()
    }
    // Nothing left to pay for, unless a payment is already under way
    if (licenseables.isEmpty() && !isPaying)
      close()
  }

  val itemsAreLicenseables: Boolean get() = false
  override val currency: String get() = "USD"
  val processingScreenDismiss: Boolean get() = false
  override val productId: String get() = "Licensing"
}
