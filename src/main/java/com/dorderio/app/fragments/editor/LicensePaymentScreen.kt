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
  override fun attachGooglePay() = Unit


  lateinit var productVar: String

  override lateinit var licenseables: MutableList<MarketplaceItem>

  override lateinit var licensed: List<MarketplaceItem>

  override lateinit var previouslyLicensedAssets: List<BrandKitItem>

  override var processing = false

  override var discount: Boolean? = null
    get() = validDiscount(field)

  override lateinit var googlePayClient: GooglePay.WalletClient

  override var paymentMethod = PaymentMethod.CARD
    set(value) {
      field = value
      updateViews()
    }

  override val spanCount: Int? get() = 4

  override fun restoreInstanceState(savedInstanceState: Bundle?) {
    onViewCreated(savedInstanceState)

    if (canScroll)
      setupScrollListener()

    setUpButtons(savedInstanceState)

    if (licenseables.isEmpty())
      close()
  }

  override fun setSummary(summary: String) {
    productVar = summary
  }

  override fun isAutoFillEnabled() = !allItemsFree()

  override fun getItemId() = productVar

  override val toolbarActivity: ToolbarActivity? get() = FragmentUtils.getToolbarActivity(this)

  override fun isIdle(): Boolean = progress?.visibility != View.VISIBLE

  override fun selectPaymentMethod(method: PaymentMethod) {
    if (method != paymentMethod)
      paymentMethod = method
  }

  override val currency: String
    get() = paymentMethod.key

  override val visibleItems: List<MarketplaceItem>
    get() = licenseables

  override fun showProgress(show: Boolean) {
    super.showProgress(show)
    if (!show)
      updateCheckout(false)
  }

  @Throws(JSONException::class)
  override fun isPaymentValid(joResult: JSONObject?, joParams: JSONObject?): Boolean {
    onPaid(joResult, joParams)
    return true
  }

  override fun onCartUpdated() {
    arguments?.putJsonExtraTyped("argLicenseables", licenseables, object : TypeToken<MutableList<MarketplaceItem>>() {})
    updateViews()
    updatePriceLabel()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    initPayment(savedInstanceState, FragmentUtils.getToolbarActivity(this)!!)
    super.onActivityCreated(savedInstanceState)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    onGooglePayResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    licenseables = arguments?.getJsonExtraFromBundle("argLicenseables", object : TypeToken<MutableList<MarketplaceItem>>() {})
      ?: ArrayList()
    restorePaymentState(savedInstanceState)
    super.onCreate(savedInstanceState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    savePaymentState(outState)
  }

  override fun onSuccess(result: Token) {
    payWithToken(result.id)
  }

  override fun onTokenCreated(token: Token) {
    payWithToken(token.id)
  }

  override val progress: View?
    get() = view?.findViewById(R.id.progressMain)

  override fun showProcessing() {
    pay(paymentMethod, null, false)
  }

  override fun onLicensesReceived(
    assetsByLicenseId: Map<String, Collection<BrandKitItem>>,
    assets: List<BrandKitItem>,
    joParams: JSONObject,
    success: Boolean
  ) {
    if (success) {
      activity?.addAssetsToBrandKitQuietly(assets + previouslyLicensedAssets)
      close()
    } else if (processing) {
      showProcessing()
    }

    super.onLicensesReceived(assetsByLicenseId, assets, joParams, success)
  }

  override fun onRemoveFromCart(licenseId: String, userAction: Boolean) {
    if (licenseables.removeAll { it.licenseId == licenseId }) {
      super.onRemoveFromCart(licenseId, userAction)
      refreshAdapter()
    }
    // Nothing left to pay for, unless a payment is already under way
    if (licenseables.isEmpty() && !processing)
      close()
  }

  override val itemsAreLicenseables: Boolean get() = false
  override val paymentMessage: String get() = "USD"
  override val processingScreenDismiss: Boolean get() = false
  override val productId: String get() = "Licensing"
}
