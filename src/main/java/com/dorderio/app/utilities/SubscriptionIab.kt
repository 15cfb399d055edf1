/*
 * Drives payment for subscription products on a screen that is either a ToolbarActivity or a
 * Fragment. payForProduct chooses card or Google billing, then payWithGoogle either resolves a
 * conflict or account hold, re-validates a pending purchase, or starts a new purchase flow. A
 * payment-success event leads through unlockIfPurchased to onProductUnlocked, and unlockAndFinish
 * finishes the screen. Shared state such as pendingPurchase, responseCode and the hold lists
 * decides each branch, and readArguments should run first because it loads the cancelled and
 * on-hold order ids that unlockAndFinish reads. The Shutterstock promo text is built with inline
 * logos supplied by LogoImageGetter.
 */
package com.dorderio.app.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.paymentMethods
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.hideProgress
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showNonCancelableAlert
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.core.fromHtmlCompat
import app.core.AppLogger
import app.core.logDebug
import app.core.logException
import app.core.logThrowable
import app.core.safeArguments
import com.dorderio.app.utilities.tintDrawable
import app.core.toolbarActivity
import com.dorderio.app.utilities.buildIntent
import com.dorderio.app.utilities.launchActivity
import app.network.NetworkResult
import org.json.JSONObject
import app.model.FileUploadEvent
import app.display.getDrawableCompat
import app.display.ResourceHelper.getQuantityStringWithArgs
import app.display.getString
import app.display.getStringWithArgs
import app.display.isDarkMode
import com.dorderio.core.util.isHighContrast
import app.display.putObject
import app.display.stringSet
import java.lang.ref.WeakReference

/**
 * Mixed into the screen itself, so `this` is cast to ToolbarActivity, Fragment or ScreenFragment
 * to reach views, arguments and the host activity.
 */
interface SubscriptionIab : Iab {

    /**
     * checkAccountAndRun resets this to false before it runs any payment action.
     */
    var isPurchasing: Boolean
    /**
     * Loaded from preferences in readArguments; it must be empty, along with accountHoldOrderIds,
     * for unlockAndFinish to open the brand kit by default.
     */
    var cancelledOrderIds: Set<String>
    var accountHoldOrderIds: Set<String>
    /**
     * When payWithGoogle is asked for a SKU in this list, it shows the hold dialog instead of
     * buying; null counts as no SKU on hold.
     */
    var accountHoldSkus: List<String>?
    var pendingPurchase: Purchase?
    var validationResponse: Any?
    var isProPlusFlow: Boolean

    val isIncredibleValueOffer: Boolean
    val shouldOpenBrandKit: Boolean
    val isUpgrade: Boolean
    val isSubscribed: Boolean
    /**
     * Selects between real ImageSpan logos and plain bold "Shutterstock" text in
     * updateShutterstockViews.
     */
    val isUsingImageSpans: Boolean
    /**
     * Chooses which product list productSkus starts from.
     */
    val isOwnedByGoogle: Boolean
    /**
     * Only written to the log when a Google purchase cannot start.
     */
    val billingStatus: Int
    /**
     * The value 409 together with a pendingPurchase makes payWithGoogle show the account-tied
     * dialog.
     */
    var responseCode: Int

    /**
     * Called after unlockIfPurchased succeeds for a product named in a payment-success event.
     */
    fun onProductUnlocked(product: String)

    /** Offers [product] alone; a screen that shows its own products ignores it. */
    fun showSingleProduct(product: String) {}

    /** Whether the details of the products are loaded already. */
    val isSetupComplete: Boolean
        get() = productSkus.any { getSkuDetails(it) != null }

    /**
     * Rebuilt on every access and sorted by ascending priceAmountMicros. A product without loaded
     * details compares as null, and compareValues puts null first. For example, a at 5000000
     * micros, b without details and c at 2000000 give [b, c, a].
     */
    val productSkus: List<String>
        get() {
            val list = if (isOwnedByGoogle) {
                AppConfig.products
            } else {
                // A null legacy list adds nothing.
                AppConfig.newProductsForNicePricing() + (AppConfig.legacyProducts ?: listOf())
            }

            val ourList = list.toMutableList()
            ourList.sortWith(Comparator { first, second ->
                compareValues(getSkuDetails(first)?.priceAmountMicros, getSkuDetails(second)?.priceAmountMicros)
            })

            return ourList
        }

    val isFromSignIn: Boolean
        get() = reason == "Sign up" || reason == "Sign in"

    /**
     * Null when the screen is neither a ToolbarActivity nor a Fragment attached to one.
     */
    override val activity: ToolbarActivity?
        get() = this as? ToolbarActivity ?: (this as? Fragment)?.toolbarActivity

    private fun getScreenFragment(): ScreenFragment? = this as? ScreenFragment

    /**
     * Guests get an alert first; signed-in users are logged to analytics and then sent to card or
     * Google payment once checkAccountAndRun allows it.
     */
    fun payForProduct(product: String) {
        if (!isSignedIn) {
            // Guests need an account before paying; the product is kept so the purchase resumes afterwards
            showNonCancelableAlert(activity?.createAlertCompat(R.string.please_create_an_account_first_etc) {
                activity?.itemName = product
                UpgradeDialog(this@SubscriptionIab, product)(this)
            }, negativeContentDescription = upgrade.button.skip.key)
        } else {
            // Read once, so the analytics entry and the later branch inside the callback use the
            // same method.
            val paymentMethod = paymentMethod

            Analytics.logEvent(
                "eventTappedPaymentButton",
                mapOf("processor" to paymentMethod.analyticsName, "product" to product)
            )
            checkAccountAndRun {
                if (paymentMethod == PaymentMethod.CARD) showCardPaymentForm(product) else payWithGoogle(product)
            }
        }
    }

    /**
     * The checks run in order: account conflict, billing readiness, account hold, pending
     * purchase, then a fresh purchase flow.
     */
    fun payWithGoogle(productId: String) {
        val skuDetails = getSkuDetails(productId)

        // 409: the purchase is already tied to another account
        if (pendingPurchase != null && responseCode == 409) {
            logDebug("$logTag purchase conflict")
            showAccountTiedDialog(pendingPurchase!!)
            dismissProgressAndUnlockOrientation()
        } else if (billingHelper.isReady() && skuDetails != null) {

            // Hold is checked before the pending purchase, so a product on hold never starts
            // validation or a new flow here.
            if (accountHoldSkus?.contains(productId) == true) {
                dismissProgressAndUnlockOrientation()

                activity?.showAccountHoldDialog(productId)
                return
            }

            val livePendingPurchase = pendingPurchase

            // A pending purchase for a product that is not on hold gets validated instead of starting a new one
            if (livePendingPurchase != null && (accountHoldSkus?.any { livePendingPurchase.skus.contains(it) } != true)) {
                // Looks the details up again; validation happens only if they are found.
                getSkuDetails(productId)?.let {
                    validatePurchase(livePendingPurchase, it)
                }
            } else {
                startPurchaseFlow(skuDetails)
            }
        } else {
            // Reached when billing is not ready or the product has no details.
            logException(Exception("$logTag purchase failed, setup not done, last status $billingStatus"))

            (activity?.createAlertCompat(
                R.string.please_make_sure_you_are_connected_to_the_internet_and_you_have_an_active_google_account
            ) {
                PayWithGoogleAlert(this@SubscriptionIab, productId)(this)
            }).showAlertWithButtonDescriptions(
                (if (isFromSignIn) popup.button.ok else upgrade.button.retry).key,
                negativeContentDescription = (if (isFromSignIn) upgrade.button.retry else paymentMethods.button.payByCreditCard).key
            )

            dismissProgressAndUnlockOrientation()
        }
    }

    /**
     * Guests run the action at once. For a signed-in user the action runs from the second callback
     * given to fetchUserProfile, and the first callback does nothing.
     */
    private fun checkAccountAndRun(action: () -> Unit) {
        isPurchasing = false
        logDebug("$logTag check start")
        if (!isSignedIn) {
            logDebug("$logTag check guest mode, executing action")
            action()
        } else {
            activity?.fetchUserProfile({}) { _, _ ->
                action()
            }
        }
    }

    /**
     * Acts only for request code 1122 on a sign-in flow whose user is still not signed in; it
     * restarts MainActivity with argStartSession set.
     */
    fun handleActivityResult(requestCode: Int) {
        if (requestCode == 1122 && isFromSignIn && !isSignedIn) {
            activity?.let { activity ->
                val intent = buildIntent(activity, MainActivity::class.java, "argStartSession" to true)
                // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK,
                // so both are added before starting.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
        }
    }

    override fun readArguments(savedInstanceState: Bundle?) {
        super.readArguments(savedInstanceState)

        val fragment = getScreenFragment()
        // Fragment arguments win over the activity intent; the current value is the default, and
        // with no activity the flag becomes false.
        isProPlusFlow = if (fragment != null) {
            fragment.safeArguments.getBoolean("PRO_PLUS_FLOW", isProPlusFlow)
        } else {
            activity?.intent?.getBooleanExtra("PRO_PLUS_FLOW", isProPlusFlow) ?: false
        }

        // These sets later decide whether unlockAndFinish opens the brand kit.
        val preferences = prefs
        cancelledOrderIds = preferences.stringSet("prefsKeyCancelledOrderIds")
        accountHoldOrderIds = preferences.stringSet("prefsKeyAccountHoldOrderIds")
    }

    @SuppressLint("SetTextI18n")
    fun updateShutterstockViews() {

        // The payment method selector is hidden whenever the Shutterstock views are refreshed.
        paymentMethodView?.visibility = View.GONE

        // A missing config, section or key gives 0, which selects the fixed strings without a
        // number.
        val millionImagesProPlus = Dorderio.config
            ?.optJSONObject("shutterstock")
            ?.optInt("million_images_included_in_pro_plus") ?: 0

        // The fragment's view is searched first, then the activity's.
        val tvShutterstock = getScreenFragment()?.view?.findViewById<View>(R.id.tvShutterstock) as? TextView
            ?: activity?.findViewById<View>(R.id.tvShutterstock) as? TextView
        if (tvShutterstock != null) {

            // With a positive count the title also gets the plural text; with 0 the title is left
            // as it is.
            val numImages: String =
                if (millionImagesProPlus > 0) {
                    val tvShutterstockTitle = getScreenFragment()?.view?.findViewById<View>(R.id.tvShutterstockTitle) as? TextView
                        ?: activity?.findViewById<View>(R.id.tvShutterstockTitle) as? TextView
                    tvShutterstockTitle?.text = getQuantityStringWithArgs(
                        R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images,
                        millionImagesProPlus
                    )
                    getQuantityStringWithArgs(
                        if (isIncredibleValueOffer) R.plurals.p_unlimited_access_to_over_d_million_shutterstock_images_incredible_value else R.plurals.p_unlimited_access_to_over_d_million_shutterstock_images,
                        millionImagesProPlus
                    )
                } else {
                    getString(if (isIncredibleValueOffer) R.string.unlimited_access_to_over_x_shutterstock_images_incredible_value else R.string.unlimited_access_to_over_x_shutterstock_images)
                }

            val spanned = if (isUsingImageSpans) {
                // Without an activity the whole method returns, so tvInvite is not updated either.
                val a = activity ?: return
                AppLogger.fromHtmlCompat(numImages,
                    LogoImageGetter(a, R.drawable.shutterstock_logo)
                )?.also {
                    // Re-create the image spans so that the logos are aligned to the text baseline
                    val spannable = it as Spannable
                    val imageSpans = spannable.getSpans(0, spannable.length, ImageSpan::class.java).toList()
                    for (span in imageSpans) {
                        val source = span.source
                        // Spans without a source are left as they are.
                        if (source != null) {

                            val image = span.drawable

                            spannable.setSpan(
                                ImageSpan(image, source, ImageSpan.ALIGN_BASELINE),
                                spannable.getSpanStart(span),
                                spannable.getSpanEnd(span),
                                spannable.getSpanFlags(span)
                            )
                        }
                    }
                }
            } else {
                // Each tag, matched non-greedily, becomes bold "Shutterstock". For "UNLIMITED
                // access to over 5 MILLION <b>Shutterstock</b> images", the next replace moves the
                // bold start so the result reads "UNLIMITED access to <b>over 5 MILLION
                // Shutterstock</b> images".
                numImages.replace(Regex("<.*?>"), "<b>Shutterstock</b>").let {
                    if (it.contains("UNLIMITED access"))
                        it.replace(
                            "over $millionImagesProPlus MILLION <b>Shutterstock",
                            "<b>over $millionImagesProPlus MILLION Shutterstock",
                        )
                    else
                        it
                }.fromHtmlCompat()
            }

            tvShutterstock.text = spanned
        }

        (getScreenFragment()?.view?.findViewById<View>(R.id.tvInvite) as? TextView
            ?: activity?.findViewById<View>(R.id.tvInvite) as? TextView)
            ?.text = getQuantityStringWithArgs(R.plurals.p_upgrade_d_friends_to_pro_plus, AppConfig.referralLimit)

    }

    /**
     * Events whose data is not one of productSkus are ignored; success shows progress before
     * unlocking, and dismissal only hides progress.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyPaymentSuccessful" -> if (event.data in productSkus) {
                showProgressAndLockOrientation()
                val product = event.data as String
                unlockIfPurchased(
                    activity, UnlockFlagProvider(product),
                    UnlockResultHandler(this, product),
                    { onProductUnlocked(product) }
                )
            }
            "cmdNotifyPaymentDismissed" -> if (event.data in productSkus) {
                activity?.hideProgress()
            }
        }
    }

    fun handlePendingPurchase() {
        if (paymentMethod == PaymentMethod.CARD) {
            paymentMethod = PaymentMethod.CARD
        }

        // The item saved by payForProduct for a guest is cleared, along with the "item" extra,
        // before paying, so the purchase is not started again on a later call.
        val item = activity?.itemName
        if (item != null) {
            activity?.itemName = null
            activity?.intent?.removeExtra("item")

            payForProduct(item)
        }
    }

    /**
     * By default the brand kit may open only when no cancelled or on-hold order ids are stored.
     */
    fun unlockAndFinish(showWithNoActiveSubscriptions: Boolean = cancelledOrderIds.isEmpty() && accountHoldOrderIds.isEmpty()) {
        val preferences = prefs

        if (isPdfOrDorderioEdition) {
            // A stored "{}" counts as no status, and parse failures are logged and treated as no
            // event.
            val pdfImportEvent = try {
                preferences.getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }
                    ?.fromJsonSafe(object : TypeToken<FileUploadEvent>() {})
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
            // Only upgrade-related events change. A successful import loses its action; any other
            // command gets RETRY and an "unlocked" status naming the app and its Pro or Pro Plus
            // tier. The event is then saved and re-posted.
            if (pdfImportEvent?.isUpgrade == true) {
                if (pdfImportEvent.command == "cmdPdfImportSuccess") {
                    pdfImportEvent.action = null
                } else {
                    pdfImportEvent.action = FileAction.RETRY
                    pdfImportEvent.status = getStringWithArgs(
                        R.string.s_unlocked,
                        "${AppConfig.appName} ${if (isProPlus) getString(R.string.pro_plus) else getString(R.string.pro_untranslated)}"
                    )

                }
                preferences.putObject("prefsKeyPdfImportStatus", pdfImportEvent, object : TypeToken<FileUploadEvent>() {})
                Event(pdfImportEvent.command).post(0)
            }
        }

        // Same handling as the PDF import status, applied to the conversion status key.
        if (hasPdfConversion()) {
            val convertEvent = try {
                preferences.getString("prefsKeyConvertStatus", null)?.takeIf { it != "{}" }
                    ?.fromJsonSafe(object : TypeToken<FileUploadEvent>() {})
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
            if (convertEvent?.isUpgrade == true) {
                if (convertEvent.command == "cmdPdfImportSuccess") {
                    convertEvent.action = null
                } else {
                    convertEvent.action = FileAction.RETRY
                    convertEvent.status = getStringWithArgs(
                        R.string.s_unlocked,
                        "${AppConfig.appName} ${if (isProPlus) getString(R.string.pro_plus) else getString(R.string.pro_untranslated)}"
                    )

                }
                preferences.putObject("prefsKeyConvertStatus", convertEvent, object : TypeToken<FileUploadEvent>() {})
                Event(convertEvent.command).post(0)
            }
        }
        dismissProgressAndUnlockOrientation()

        // The activity always finishes with RESULT_OK, after opening the brand kit when both
        // conditions hold.
        activity?.run {
            if (shouldOpenBrandKit && showWithNoActiveSubscriptions)
                launchActivity(this, SetupBrandKitActivity::class.java)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * The text that stripCurrency returns is replaced in source by value formatted with
     * Iab.percentFormat and trimmed; if that text is not in source, String.replace returns source
     * unchanged.
     */
    fun formatPrice(source: String, value: Double): String {
        val price = stripCurrency(source)
        val formatted = Iab.percentFormat.format(value)
        return source.replace(price, formatted.trim())
    }

    fun showAccountTiedDialog(purchase: Purchase): AlertDialog? {
        return (activity?.let {
            // The owner is named only when validationResponse is a JSONObject with a non-empty
            // token_owner; otherwise the message names only the app.
            val tokenOwner = (validationResponse as? JSONObject)?.optNonEmptyString("token_owner")
            val tiedTo = if (tokenOwner != null) {
                getStringWithArgs(
                    R.string.the_subscription_that_was_purchased_for_this_google_account_is_already_tied_to_s,
                    tokenOwner
                )
            } else {
                getStringWithArgs(
                    R.string.the_subscription_that_was_purchased_for_this_google_account_is_already_tied_to_another_s_account,
                    AppConfig.appName
                )
            }
            it.createAlertCompatWithMessage(
                "$tiedTo\n${getStringWithArgs(R.string.contact_us_at_s_if_you_would_like_it_transferred, getString(R.string.premium_at_app_com))}", null
            ) {
                logDebug("$logTag contact requested for ${purchase.orderId}")
                ConflictDialog(this@SubscriptionIab, purchase)(this)
            }
        }).showAlertWithButtonDescriptions(negativeContentDescription = feedback.button.contact.key)
    }

    /**
     * Forwards to showValidationError.
     */
    fun Purchase.onReceiptValidated(
        skuDetails: SkuDetails?,
        fromServer: Boolean,
        result: NetworkResult<out Any>,
        error: NetworkResult<out Any>?,
        retry: () -> Unit
    ) {
        showValidationError(this, skuDetails, false, result, error, retry)
    }

    /**
     * A restore is validated with justPurchased false; a normal validation counts as just
     * purchased.
     */
    fun validatePurchase(purchase: Purchase, skuDetails: SkuDetails?, isRestore: Boolean = false) {
        validateIabReceiptOnServer(purchase, skuDetails, false, !isRestore)
    }

    // Lifetime products are validated as one-off purchases rather than subscriptions
    fun validateIabReceiptOnServer(
        purchase: Purchase,
        skuDetails: SkuDetails?,
        fromServer: Boolean,
        justPurchased: Boolean,
        isSubscription: Boolean = purchase.skus.isEmpty() ||
                (purchase.skus.firstOrNull() ?: skuDetails?.sku)?.contains(".lifetime.") != true
    ) {
        // With the default flag, a purchase whose first SKU is "pro.lifetime.v1" is validated with
        // isSubscription false, and a purchase with no SKUs counts as a subscription.
        validatePurchase(purchase, skuDetails, isSubscription, ValidateReceiptResultHandler(this, fromServer, purchase, skuDetails, isSubscription, justPurchased))
    }

    /**
     * Public entry to checkAccountAndRun, so it also resets isPurchasing and may wait for the
     * profile fetch.
     */
    fun checkAndRun(action: () -> Unit) {
        checkAccountAndRun {
            action()
        }
    }

    /**
     * Resolves the img sources "shutterstock.png" and "google.png" in promo HTML into drawables
     * sized for text; other sources give null.
     */
    class LogoImageGetter(
        context: Context,
        @DrawableRes private val logo: Int = R.drawable.shutterstock_logo
    ) : Html.ImageGetter {

        /**
         * Holds the context weakly; once it is gone, getDrawable returns null.
         */
        private val contextReference = WeakReference(context)

        override fun getDrawable(source: String?): Drawable? {
            val logoDrawable = when (source) {
                "shutterstock.png" -> contextReference.get()?.let { context ->
                    val drawable = getDrawableCompat(context, logo)
                    // The Shutterstock logo is passed through tintDrawable with -1 only in dark
                    // mode without high contrast.
                    if (contextReference.get()?.let { isDarkMode(it) } == true &&
                        contextReference.get()?.let { !isHighContrast(it) } == true
                    ) {
                        drawable?.let { tintDrawable(it, -1) }
                    } else {
                        drawable
                    }
                }
                "google.png" -> contextReference.get()?.let { getDrawableCompat(it, R.drawable.google_logo) }
                else -> null
            } ?: return null

            // Draw the logo into a bitmap so that it gets proper bounds inside the text
            val bitmap = Bitmap.createBitmap(
                logoDrawable.intrinsicWidth,
                logoDrawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            // Bitmap.createBitmap needs a positive width and height, so the logo must have an
            // intrinsic size.
            val canvas = Canvas(bitmap)
            logoDrawable.setBounds(0, 0, canvas.width, canvas.height)
            logoDrawable.draw(canvas)

            // The context is read again here; if it has gone, no drawable is returned even though
            // the bitmap was drawn.
            return contextReference.get()?.let {
                BitmapDrawable(it.resources, bitmap).apply {
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                }
            }
        }
    }
}
