/*
 * Runs an upgrade screen on top of TourActivity that sells subscription plans through
 * SubscriptionIab; onCreateView wires the plan buttons, the payment-method spinner and the scroll
 * effects, and every plan button ends in payForProduct. Prices come from billing: onStart calls
 * setup, onSetupDone loads the inventory, onSkuDetailsLoaded picks the monthly, annual and
 * lifetime SkuDetails, and updatePrices writes the price and trial texts. Before details arrive,
 * or for card payment, updatePrices falls back to preference values and fixed defaults. Scrolling
 * drives the page: onScrollChanged slides the see-pricing bar, pans two preview panes and starts
 * or pauses three looping videos, whose state lives in videoPrepared and videoStarted. In the
 * sign-up or sign-in flow, onStop and finish move the user on to MainActivity unless ignoreStop or
 * isFinishingForResult were set first.
 */
package com.dorderio.app.activity

import com.dorderio.app.utilities.isSignUpOrSignIn
import com.dorderio.app.utilities.handleEvent
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.FreeVersionNotificationWorker
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.canPurchase
import com.dorderio.app.utilities.configuredSkus
import com.dorderio.app.utilities.formatPrice
import com.dorderio.app.utilities.hasAnyAppAccess
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.hasPdfConversion
import com.dorderio.app.utilities.hasPdfImport
import com.dorderio.app.utilities.hasSchedulerApp
import com.dorderio.app.utilities.isBackgroundRemoverFree
import com.dorderio.app.utilities.isGuestLibraryAccess
import com.dorderio.app.utilities.isMainApp
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isSimplifiedFlavor
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.isVideoOrPaid
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.skuWithFlavor
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.app.utilities.workspaceIdList
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.ease
import com.dorderio.core.base.tooltip
import com.dorderio.core.util.containsString
import com.dorderio.core.util.jsonArrayContains
import com.dorderio.core.util.extractInt
import com.dorderio.core.util.inflate
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.startServiceSafely
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.invitations.R
import app.core.AppLogger
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.display.Preferences
import app.display.ResourceHelper
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.core.util.Notifications

/**
 * Also listens to its own scroll view's scroll changes (registered in onCreateView, removed in
 * onDestroy) to drive the pricing bar, previews and videos.
 */
open class UpgradeActivity : TourActivity(), SubscriptionIab, ViewTreeObserver.OnScrollChangedListener {
    companion object {
        /**
         * Returned by requestCodeBilling.
         */
        const val REQUEST_NONE = 0
    }

    /**
     * Read by withFlavor, so every SKU built through it follows whatever flavor holds at call
     * time; while it is null, skuWithFlavor receives null.
     */
    override var flavor: String? = null

    fun String.withFlavor(): String = skuWithFlavor(this, flavor)

    /**
     * Offers exactly two items, GOOGLE then CARD; the paymentMethod property maps the spinner
     * position to PaymentMethod.values() by index, so this order has to match the enum's
     * declaration order.
     */
    class PaymentMethodAdapter(context: Context) : ArrayAdapter<PaymentMethod>(context, 0, arrayOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)) {
        // The closed spinner draws the same row layout as the open list.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                getDropDownView(position, convertView, parent)

        // Reuses convertView when the list hands one back and only inflates item_spinner_dropdown
        // otherwise.
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: parent.inflate(R.layout.item_spinner_dropdown)

            // getItem cannot be null here because the adapter's items are the fixed two-element
            // array.
            v.findViewById<TextView>(android.R.id.text1).setText(getItem(position)!!.text)
            return v
        }
    }

    // SubscriptionIab
    override var reason: String = ""
    /**
     * Backing field for billingHelper, created on first access.
     */
    private var billingHelperInstance: BillingHelper? = null
    /**
     * Lazily creates one BillingHelper and returns the same instance afterwards; onDestroy reads
     * it too, so a helper is created at destroy time if nothing used it before.
     */
    override val billingHelper: BillingHelper
        get() {
            if (billingHelperInstance == null)
                billingHelperInstance = BillingHelper()
            return billingHelperInstance!!
        }
    var isBillingConnected = false
    override var accountHoldSkus: List<String>? = null
    override var pendingPurchase: Purchase? = null
    var purchases: List<Purchase>? = null
    var isPremiumAccount = false
    var shouldCheckForActiveSubscriptions = false
    override var validationResponse: Any? = null
    override lateinit var cancelledOrderIds: Set<String>
    override lateinit var accountHoldOrderIds: Set<String>
    override var responseCode = 0

    fun useTestSkus() = !isSimplifiedFlavor()

    val isEligible: Boolean
        get() = canPurchase()

    override var isProPlusFlow = false

    /**
     * True selects the single-plan layout; onCreateView, updatePrices and onScrollChanged all
     * branch on it, so it must not change while the screen is shown.
     */
    fun showsSinglePlan() = isSignUpOrSignIn || isProPlusFlow

    /**
     * In the pro-plus flow the method is always GOOGLE. Otherwise the spinner position indexes
     * PaymentMethod.values(), and position 0 is used when there is no spinner.
     */
    override var paymentMethod: PaymentMethod
        get() = if (isProPlusFlow) PaymentMethod.GOOGLE
                else PaymentMethod.values()[paymentSpinner?.selectedItemPosition ?: 0]
        set(value) {
            // Setting has no effect when there is no spinner; otherwise the selection moves to the
            // value's ordinal and the prices are redrawn for that method.
            val spinner = paymentSpinner

            if (spinner != null) {
                spinner.setSelection(value.ordinal)
                updatePrices(value)
            }
        }

    override var purchasesToReplace: MutableList<Purchase>? = null
    override var progressVisible = false
    override var isPurchasing = false
    override var billingStatus = 0
    override val isIncredibleValueOffer = false
    override val isUsingImageSpans = true
    override val isUpgrade = true
    override val isSubscribed get() = com.dorderio.app.utilities.isSubscribed()
    override val isOwnedByGoogle get() = paymentMethod == PaymentMethod.GOOGLE

    override fun getSkuForFlavor(flavor: String) = flavor.withFlavor()

    override fun setFlavorKey(key: String) = key.withFlavor()

    /**
     * Loads the inventory for productSkus, stores the plan details, dismisses progress, and only
     * then runs andDo, so the callback sees the loaded prices.
     */
    override fun onSetupDone(andDo: (() -> Unit)?) =
        loadInventory(null, productSkus, null) { details, _ ->
            onSkuDetailsLoaded(details)
            dismissProgressAndUnlockOrientation()
            andDo?.invoke()
        }

    override fun onValidationStarted() = dismissProgressAndUnlockOrientation()

    override fun onFeedbackSent() {}

    override fun onPurchased(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean) =
        validatePurchase(purchase, productDetails, !justPurchased)

    override fun onProductUnlocked(product: String) = unlockAndFinish()

    /**
     * Both TourActivity and SubscriptionIab define saveState, so Kotlin requires each parent to be
     * called explicitly; both write into the same bundle.
     */
    override fun saveState(outState: Bundle) {
        super<TourActivity>.saveState(outState)
        super<SubscriptionIab>.saveState(outState)
    }

    fun trackScreen(name: String) = Analytics.logSimpleEvent(name)

    /**
     * True when the monthly plan is the selected card; saved as ALTERNATIVE_SELECTED and restored
     * in onCreate, and it picks which plan the single upgrade button buys.
     */
    @JvmField var alternativeSelected = false

    var monthlySubscription: SkuDetails? = null
    var annualSubscription: SkuDetails? = null
    var skuDetailsProPlusForever: SkuDetails? = null

    /**
     * The sign-up or sign-in flow uses its own layout, which may lack views the other layout has;
     * hence the many nullable lookups below.
     */
    override val layoutId: Int
        get() = if (isSignUpOrSignIn) R.layout.activity_upgrade_sign_up else R.layout.activity_upgrade

    fun requestCodeBilling() = REQUEST_NONE

    /**
     * Adds three pages of the same screen, and only when the flavor is not simplified.
     */
    override fun loadPages() {
        if (!isSimplifiedFlavor()) {
            for (i in 0..2) {
                addPage(Screen.TOUR_APP_REVIEW)
            }
        }
    }

    override fun isScrollable(): Boolean {
        return !isSimplifiedFlavor()
    }

    /**
     * Lets the next onStop skip the finish() it would otherwise do in the sign-up or sign-in flow.
     */
    override fun ignoreNextStop() {
        ignoreStop = true
    }

    /**
     * Makes finish() skip the MainActivity launch and worker scheduling, and keeps onStop from
     * finishing the screen.
     */
    override fun skipRedirectOnFinish() {
        isFinishingForResult = true
        ignoreStop = true
    }

    internal var scrollView: ScrollView? = null

    /**
     * Last scroll offset seen by onScrollChanged, used to log the reach-bottom event only when the
     * position actually moved.
     */
    private var lastScrollY = 0

    /**
     * Reset in every onCreate; only skipRedirectOnFinish sets it.
     */
    private var isFinishingForResult = false
    private var ignoreStop = false

    /**
     * Keyed by the number in a video view's id; updateVideoPlayback and releaseVideo do not read
     * it.
     */
    val videoBounds = SparseArray<Rect>()

    fun hasUpgradeBar() = findViewById<View>(R.id.llUpgrade) != null
    /**
     * True while a video is being prepared after setVideoURI; while true, updateVideoPlayback
     * leaves that video alone. Cleared on prepare, on error and by releaseVideo.
     */
    @JvmField
    val videoPrepared = SparseBooleanArray()
    /**
     * True once a video has been prepared, so later visibility changes only call start() instead
     * of loading the URI again.
     */
    @JvmField
    val videoStarted = SparseBooleanArray()

    /**
     * Suppresses the lint warning because the preview panes and the spinner get touch listeners
     * without click handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Runs before any of the buttons below are wired.
        hideBillingButtonIfUnavailable()

        val imageView = findViewById<View>(R.id.ivImage) as? ImageView
        var imageHeight = 0
        var reservedSpace = 0

        // Caps the bottom space at half the portrait height; for example, insets plus padding of
        // 1500px on a 2400px-high portrait screen give 1200.
        fun getReservedSpace(): Int = reservedSpace.coerceAtMost(portraitSize.y / 2)

        scrollView = findViewById<View>(R.id.liftOnScrollView) as? ScrollView

        // The simplified flavor only fits the overview's parent to the window insets and has none
        // of the scroll effects below.
        if (isSimplifiedFlavor()) {
            ResourceHelper.fitToWindowInsets(findViewById<LinearLayout>(R.id.llOverview).parent as View)
        } else {
            val sv = scrollView

            if (sv != null) {
                // Hide the pricing bar once the upgrade options are in view, and load the Shutterstock preview
                sv.onLaidOut {
                    // Runs once the scroll view is laid out; when it starts past one portrait
                    // height and within the upgrade-options height of the end, the see-pricing bar
                    // is slid down out of view.
                    if (scrollY > portraitSize.y) {
                        val scrollMax = getChildAt(0).height - height
                        val upgradeOptions = this@UpgradeActivity.findViewById<ConstraintLayout>(R.id.clUpgradeOptions)

                        // scrollMax is the child height minus the viewport height; for example,
                        // 6000 - 2000 = 4000, and with 900px options the bar hides from 3100 on.
                        if (scrollY >= scrollMax - (upgradeOptions?.height ?: 0)) {
                            this@UpgradeActivity.findViewById<RelativeLayout>(R.id.rlSeePricing)?.animate()?.translationY(height.toFloat())
                        }
                    }

                    // A resource id of 0 means no drawable with that name exists, and the image is
                    // then not loaded.
                    val shutterstockRes = ResourceHelper.getResourceId("upgrade_shutterstock", "drawable")

                    if (shutterstockRes != 0) {
                        // Requests a width 6/5 of the scroll view's width, so the image is wider
                        // than its pane and there is room to pan it in onScrollChanged; for
                        // example, 1000px gives 1200px.
                        loadImage(shutterstockRes).resize((width * 6.0f / 5.0f).toInt(), 0)
                                .into(this@UpgradeActivity.findViewById<ImageView>(R.id.ivShutterstock))
                    }
                }

                // Registers this activity for scroll changes; onDestroy removes the listener.
                scrollView?.viewTreeObserver?.addOnScrollChangedListener(this)

                // Outside the pro-plus flow, landscape drops the side margins and the image is
                // capped at half the portrait height minus its top margin.
                if (!isProPlusFlow && imageView != null) {
                    val p = imageView.layoutParams as ViewGroup.MarginLayoutParams

                    if (isLandscape) {
                        p.leftMargin = 0
                        p.rightMargin = 0
                    }

                    imageView.maxHeight = portraitSize.y / 2 - p.topMargin
                }

                // Recorded on each layout; the insets handler uses it as the overview's top
                // padding so the content starts below the image.
                imageView?.onLaidOut {
                    imageHeight = height + getReservedSpace()
                }

                // Sizes the vertical preview to 5/6 of its logo image height; for example, 600px
                // gives 500px.
                findViewById<ImageView>(R.id.ivGoogle)?.onLaidOut {
                    val google = this@UpgradeActivity.findViewById<NestedScrollView>(R.id.svGoogle)
                    google?.layoutParams?.height = (height * 5.0f / 6.0f).toInt()
                    google?.requestLayout()
                }
            }
        }

        // Both previews are scrolled along with the page, not by touch
        findViewById<HorizontalScrollView>(R.id.hsvShutterstock)?.setOnTouchListener { _, _ -> true }
        findViewById<NestedScrollView>(R.id.svGoogle)?.setOnTouchListener { _, _ -> true }

        // In landscape, views tagged with the center_in_landscape string get a width of the
        // shorter portrait side minus 24dp.
        if (isLandscape) {
            for (view in findViewById<LinearLayout>(R.id.llContent).children) {
                if (view.tag == ResourceHelper.getString(R.string.center_in_landscape)) {
                    val point = portraitSize
                    view.layoutParams.width = minOf(point.x, point.y) - ResourceHelper.dpToPxInt(24)
                }
            }
        }

        // The original paddings are captured once so each insets callback adds the insets to them
        // instead of adding them again.
        val llOverview = findViewById<LinearLayout>(R.id.llOverview)
        val overviewPaddingLeft = llOverview.paddingLeft
        val overviewPaddingRight = llOverview.paddingRight
        val overviewPaddingBottom = llOverview.paddingBottom
        val upgradePaddingBottom = findViewById<View>(R.id.llUpgrade)?.paddingBottom ?: 0

        // Updates reservedSpace first, so getReservedSpace in the bottom padding already uses the
        // new insets; the top padding uses imageHeight as it stands when the insets are applied.
        ResourceHelper.onWindowInsets(llOverview) { insets ->
            reservedSpace = insets.systemWindowInsetBottom + upgradePaddingBottom

            llOverview.setPadding(
                overviewPaddingLeft + insets.systemWindowInsetLeft,
                if (imageView != null) imageHeight else 0,
                overviewPaddingRight + insets.systemWindowInsetRight,
                overviewPaddingBottom + getReservedSpace()
            )
        }

        // Replaces the least-important feature text when the user has access to any app and
        // background removal is not free.
        if (hasAnyAppAccess() && !isBackgroundRemoverFree())
            (findViewById<View>(R.id.tvLeastImportantFeature) as? TextView)?.setText(R.string.remove_the_background_of_any_image_etc)

        val bUpgrade = findViewById<View>(R.id.bUpgrade)
        // Registers the buttons with the upgrade holders from the test utilities.
        upgrade.button.upgrade.set(bUpgrade)
        upgrade.button.skip.set(skip)

        // The single-plan layout has one upgrade button that always buys the annual plan, and an
        // optional learn-more button that scrolls to just below the overview.
        if (showsSinglePlan()) {
            findViewById<FloatingActionButton>(R.id.bLearnMore)?.let {
                upgrade.button.learnMore.set(it)

                it.setOnClickListener {
                    scrollView?.smoothScrollTo(0, findViewById<View>(R.id.llOverview).height)
                }

                it.tooltip(ResourceHelper.dpToPx(6f))
            }

            bUpgrade?.setOnClickListener { subscribeAnnual() }
        } else {
            val bUpgradeMonthly = findViewById<View>(R.id.bUpgradeMonthly)
            val bUpgradeAnnually = findViewById<View>(R.id.bUpgradeAnnually)

            // The two-plan layout also registers the spinner, the see-pricing button and both plan
            // buttons; see-pricing scrolls to the bottom of the page.
            upgrade.dropDown.paymentMethod.set(paymentSpinner)
            upgrade.button.seePricing.set(findViewById<View>(R.id.bSeePricing))
            upgrade.button.upgradeMonthly.set(bUpgradeMonthly)
            upgrade.button.upgradeYearly.set(bUpgradeAnnually)

            findViewById<View>(R.id.bSeePricing)?.setOnClickListener {
                scrollView?.fullScroll(View.FOCUS_DOWN)
            }

            // When both plan views are plain Buttons, each one buys its own plan directly;
            // otherwise the branch below treats them as selectable cards.
            if (bUpgradeMonthly !is android.widget.Button && bUpgradeAnnually !is android.widget.Button) {
                // Plans are selectable cards and a single upgrade button buys the selected one
                setPlanSelected(if (alternativeSelected) bUpgradeMonthly else bUpgradeAnnually, true)

                // Each card click flips alternativeSelected, swaps the selected state and redraws
                // the prices, because the shown price follows the selected plan.
                bUpgradeMonthly.setOnClickListener {
                    alternativeSelected = true
                    setPlanSelected(bUpgradeMonthly, true)
                    setPlanSelected(bUpgradeAnnually, false)
                    updatePrices()
                }
                bUpgradeAnnually.setOnClickListener {
                    alternativeSelected = false
                    setPlanSelected(bUpgradeAnnually, true)
                    setPlanSelected(bUpgradeMonthly, false)
                    updatePrices()
                }

                // Throws if the layout has cards but no bUpgrade view.
                bUpgrade!!.setOnClickListener {
                    if (alternativeSelected) subscribeMonthly() else subscribeAnnual()
                }
            } else {
                bUpgradeMonthly.setOnClickListener { subscribeMonthly() }
                bUpgradeAnnually.setOnClickListener { subscribeAnnual() }
            }
        }

        // The pro-plus flow keeps paymentMethod at GOOGLE, so no adapter is set on the spinner.
        if (!isProPlusFlow) {
            paymentSpinner?.adapter = PaymentMethodAdapter(this)
            // Returning false leaves touches to the spinner's normal handling.
            paymentSpinner?.setOnTouchListener { _, _ -> false }
        }

        // Registers the spinner again, so the holder has it in the single-plan layout as well.
        upgrade.dropDown.paymentMethod.set(paymentSpinner)

        if (App.PINTEREST.isSchedulingEnabled) {
            findViewById<TextView>(R.id.tvDescription)?.setText(R.string.plan_your_social_media_content_ahead_etc_pinterest)
        }

        (findViewById<View>(R.id.tvUpgradeTitle) as? TextView)?.let {
            // Outside the simplified flavor the argument is empty, which can leave a run of spaces
            // in the title.
            val title = ResourceHelper.getStringWithArgs(R.string.get_s_pro_plus, if (isSimplifiedFlavor()) AppConfig.appName else "")
            // Collapses every run of two or more spaces into one.
            it.text = Regex("  +").replace(title, " ")
        }

        if (!isSimplifiedFlavor()) {
            // Tapping a FAQ card expands or collapses it
            findViewById<View>(R.id.cvFaq1)?.setOnClickListener { it.isSelected = !it.isSelected }
            findViewById<View>(R.id.cvFaq2)?.setOnClickListener { it.isSelected = !it.isSelected }
            findViewById<View>(R.id.cvFaq3)?.setOnClickListener { it.isSelected = !it.isSelected }
            findViewById<View>(R.id.cvFaq4)?.setOnClickListener { it.isSelected = !it.isSelected }

            // The free-library note is shown only for guest library access and hidden otherwise.
            findViewById<TextView>(R.id.tvFreeLibrary)?.visibility = if (isGuestLibraryAccess()) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.tvUseOnWeb)?.text = AppLogger.fromHtml(ResourceHelper.getString(R.string.yes_youll_be_able_to_access_all_the_dorderio_pro_plus_features_available_on_the_web_etc))

            findViewById<TextView>(R.id.tvPoweredByShutterstock)?.text =
                    AppLogger.fromHtml(ResourceHelper.getString(R.string.powered_by_shutterstock), SubscriptionIab.LogoImageGetter(this))
            findViewById<TextView>(R.id.tvPoweredByGoogle)?.text =
                    AppLogger.fromHtml(ResourceHelper.getString(R.string.powered_by_google_images), SubscriptionIab.LogoImageGetter(this))

            // The PDF bonus is always shown here; the scheduler bonus only without the scheduler
            // app, and the templates bonus only for the video flavor.
            findViewById<View>(R.id.tvBonusPdf).visibility = View.VISIBLE
            findViewById<View>(R.id.bRedirectPdf).visibility = View.VISIBLE
            findViewById<View>(R.id.bRedirectPdf).setOnClickListener { App.PDF_EDITOR.launch(this) }

            if (!hasSchedulerApp()) {
                findViewById<View>(R.id.tvBonusScheduler).visibility = View.VISIBLE
                findViewById<View>(R.id.bRedirectScheduler).visibility = View.VISIBLE
                findViewById<View>(R.id.bRedirectScheduler).setOnClickListener { App.DORDERIO.launch(this) }
            }

            if (isVideoFlavor()) {
                findViewById<View>(R.id.tvBonusTemplates).visibility = View.VISIBLE
                findViewById<View>(R.id.bRedirectTemplates).visibility = View.VISIBLE
                findViewById<View>(R.id.bRedirectTemplates).setOnClickListener { App.DORDERIO.launch(this) }
            }

            // The print redirect shows for the video flavor or when a micro app exists and is not
            // the one isInvt checks for; a null microApp does not count.
            if (isVideoFlavor() || microApp?.isInvt() == false) {
                findViewById<View>(R.id.bRedirectPrint).visibility = View.VISIBLE
                findViewById<View>(R.id.bRedirectPrint).setOnClickListener { App.INVT.launch(this) }
            }
        }

        // Draws the fallback prices right away, before any SkuDetails have loaded.
        updatePrices()
    }

    /**
     * Hides the spinner and forces GOOGLE payment, then shows only the plan matching the product
     * and points its button at that product.
     */
    override fun showSingleProduct(product: String) {
        paymentSpinner?.visibility = View.GONE
        // Goes through the paymentMethod setter, which redraws prices only when the spinner
        // exists.
        paymentMethod = PaymentMethod.GOOGLE

        // Keep only the Shutterstock section in its container
        val shutterstock = findViewById<View>(R.id.tvShutterstock)
        // Takes the text view's parent as the section and that section's parent as the container;
        // when either is missing, the container is left as is.
        val shutterstockSection = shutterstock?.parent as? View
        val container = shutterstockSection?.parent as? ViewGroup

        if (container != null) {
            container.removeAllViews()
            container.addView(shutterstockSection!!)
            container.requestLayout()
        }

        // Ids containing ".yearly." keep the annual plan; every other id keeps the monthly plan.
        if (".yearly." in product) {
            findViewById<View>(R.id.tvPriceMonthly).visibility = View.GONE
            findViewById<View>(R.id.tvBilledMonthly).visibility = View.GONE
            findViewById<View>(R.id.bUpgradeMonthly).visibility = View.GONE
            findViewById<View>(R.id.bUpgradeAnnually).setOnClickListener { payForProduct(product) }
        } else {
            findViewById<View>(R.id.tvPriceAnnually).visibility = View.GONE
            findViewById<View>(R.id.tvBilledAnnually).visibility = View.GONE
            findViewById<View>(R.id.bUpgradeAnnually).visibility = View.GONE
            findViewById<View>(R.id.bUpgradeMonthly).setOnClickListener { payForProduct(product) }
        }

        // This tag makes updatePrices switch to its keep-same-price wording and show the
        // upgrade-for-free text on the plan whose SKU equals it.
        findViewById<View>(R.id.tvBestValue).tag = product
        updatePrices()
    }

    /**
     * Picks the details for each plan from the loaded list, then redraws prices only for GOOGLE
     * payment, since card prices come from preferences.
     */
    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        // Each list comes from configuredSkus with a fixed default, and every id goes through
        // withFlavor before matching.
        val monthlySkus = configuredSkus("pro_plus_monthly", listOf("com.dorderio.pro.monthly.2")).map { it.withFlavor() }
        val annualSkus = configuredSkus("pro_plus_annual", listOf("com.dorderio.pro.yearly.2")).map { it.withFlavor() }

        // The lowest configured position wins; for example, with configured [a, b] and details for
        // b and a, a is chosen. Null when none match.
        monthlySubscription = details.asSequence().filter { it.sku in monthlySkus }
                .sortedWith(compareBy { monthlySkus.indexOf(it.sku) }).firstOrNull()

        annualSubscription = details.asSequence().filter { it.sku in annualSkus }
                .sortedWith(compareBy { annualSkus.indexOf(it.sku) }).firstOrNull()

        // The lifetime id depends on the video flavor and is flavored before comparing.
        skuDetailsProPlusForever = details.firstOrNull {
            it.sku == (if (isVideoFlavor()) "com.dorderio.video.lifetime.1" else "pro.lifetime.1").withFlavor()
        }

        // Read once so the getter's spinner lookup runs only once.
        val method = paymentMethod

        if (method == PaymentMethod.GOOGLE)
            updatePrices(method)
    }

    /**
     * Matching uses the suffix after the first dot, so flavored ids still match. For example,
     * "com.dorderio.pro.monthly.2" becomes "dorderio.pro.monthly.2", and "pro.lifetime.1" becomes
     * "lifetime.1".
     */
    override fun getSkuDetails(product: String): SkuDetails? {
        return when {
            product.endsWith("com.dorderio.pro.monthly.2".substringAfter('.')) -> monthlySubscription
            product.endsWith("com.dorderio.pro.yearly.2".substringAfter('.')) -> annualSubscription
            product.endsWith("pro.lifetime.1".substringAfter('.')) ||
                    product.endsWith("com.dorderio.video.lifetime.1".substringAfter('.')) -> skuDetailsProPlusForever
            else -> null
        }
    }

    /**
     * Computes the prices, price texts and trial days for the given method, then fills either the
     * single-plan text or the two-plan cards.
     */
    open fun updatePrices(method: PaymentMethod = paymentMethod) {
        val monthlyPrice: Double
        val annualPrice: Double
        val monthlyPriceText: String
        val annualPriceText: String
        val lifetimePriceText: String
        val monthlyTrialDays: Int?
        val annualTrialDays: Int?

        when (method) {
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                // Prices in micros, preferring the introductory amount when there is one
                monthlyPrice = monthlySubscription?.let { (if (it.introductoryPriceAmountMicros > 0L) it.introductoryPriceAmountMicros else it.priceAmountMicros) / 1E6 } ?: 9.95
                annualPrice = annualSubscription?.let { (if (it.introductoryPriceAmountMicros > 0L) it.introductoryPriceAmountMicros else it.priceAmountMicros) / 1E6 } ?: 59.4
                monthlyPriceText = monthlySubscription?.let { if (it.introductoryPriceAmountMicros > 0L) it.introductoryPrice else it.price } ?: formatPrice(9.95)
                annualPriceText = annualSubscription?.let { if (it.introductoryPriceAmountMicros > 0L) it.introductoryPrice else it.price } ?: formatPrice(59.4)
                lifetimePriceText = skuDetailsProPlusForever?.let { if (it.introductoryPriceAmountMicros > 0L) it.introductoryPrice else it.price } ?: formatPrice(29.99)

                val monthly = monthlySubscription
                // Loaded details decide the trial on their own; without them the preference
                // applies, and a stored value of 0 or less means no trial.
                monthlyTrialDays = if (monthly != null) getFreeTrialDays(monthly)
                        else Preferences.defaultPreferences().getInt("monthlyFreeTrial", 0).takeIf { it > 0 }

                val annual = annualSubscription
                annualTrialDays = if (annual != null) getFreeTrialDays(annual)
                        else Preferences.defaultPreferences().getInt("annualFreeTrial", 14).takeIf { it > 0 }
            }
            // Card prices come only from preferences with the same defaults, never from billing
            // details.
            PaymentMethod.CARD -> {
                monthlyPrice = Preferences.getDouble(Preferences.defaultPreferences(), "monthlySubscriptionPrice", 9.95)
                annualPrice = Preferences.getDouble(Preferences.defaultPreferences(), "annualSubscriptionPrice", 59.4)
                monthlyPriceText = formatPrice(monthlyPrice)
                annualPriceText = formatPrice(annualPrice)
                lifetimePriceText = formatPrice(Preferences.getDouble(Preferences.defaultPreferences(), "lifeTimeSubscriptionPrice", 29.99))
                monthlyTrialDays = Preferences.defaultPreferences().getInt("monthlyFreeTrial", 0).takeIf { it > 0 }
                annualTrialDays = Preferences.defaultPreferences().getInt("annualFreeTrial", 14).takeIf { it > 0 }
            }
        }

        // For example, 59.4 / 12 gives 4.95, which is also the figure the savings are computed
        // from.
        val monthlyOfAnnual = annualPrice / 12
        // Formatted using the annual price text alongside the number.
        val monthlyOfAnnualText = formatPrice(annualPriceText, monthlyOfAnnual)

        // Whether the annual plan is worded as a yearly total for this app
        val annualAsTotal = Dorderio.config?.optJSONObject("pricing")?.optJSONArray("annual_wording")?.let {
            jsonArrayContains(it, if (hasMicroApp()) com.dorderio.app.utilities.flavour else "dorderioInvt")
        } == true

        // Only some layouts have this view, so every write to it is skipped when it is missing.
        val tvPrice = findViewById<View>(R.id.tvPrice) as? TextView

        // The single-plan layout shows only the annual plan; with a trial, the button and tvPrice
        // announce the trial days, otherwise tvPrice shows the yearly price and the trial line
        // becomes invisible.
        if (showsSinglePlan()) {
            if (tvPrice != null) {
                if (annualTrialDays != null) {
                    val bUpgrade = findViewById<TextView>(R.id.bUpgrade)

                    if (isSimplifiedFlavor()) {
                        val tvTryForFree = findViewById<TextView>(R.id.tvTryForFree)
                        tvTryForFree.visibility = View.VISIBLE
                        tvTryForFree.text = ResourceHelper.getQuantityStringWithArgs(R.plurals.p_day_free_trial_capitalized, annualTrialDays)

                        bUpgrade.setText(R.string.action_continue)
                    } else {
                        bUpgrade.text = ResourceHelper.getQuantityStringWithArgs(R.plurals.p_try_d_days_for_free, annualTrialDays)
                    }

                    // annualAsTotal shows the full yearly price after the trial; otherwise the
                    // per-month share of the annual price is shown.
                    tvPrice.text =
                        if (annualAsTotal)
                            ResourceHelper.getQuantityStringWithArgs(R.plurals.p_s2_per_year_after_free_d1_day_trial, annualTrialDays, annualPriceText)
                        else
                            ResourceHelper.getStringWithArgs(R.string.then_s_per_month_billed_annually, monthlyOfAnnualText)
                } else {
                    findViewById<TextView>(R.id.tvTryForFree).visibility = View.INVISIBLE

                    tvPrice.text = ResourceHelper.getStringWithArgs(R.string.s_per_year, annualPriceText)
                }
            }
        } else {
            val tvBestValue = findViewById<TextView>(R.id.tvBestValue)
            val tvPriceMonthly = findViewById<TextView>(R.id.tvPriceMonthly)
            val tvPriceAnnually = findViewById<TextView>(R.id.tvPriceAnnually)

            // A tag means a single product is offered in place of the current plan
            val keepSamePrice = tvBestValue.tag != null

            // With a trial on the selected plan, tvPrice shows formatPrice of that plan's text
            // with 0.0; without one it shows the plan's price text.
            if (tvPrice != null) {
                tvPrice.text =
                    if (if (alternativeSelected) monthlyTrialDays != null else annualTrialDays != null)
                        formatPrice(if (alternativeSelected) monthlyPriceText else annualPriceText, 0.0)
                    else if (alternativeSelected) monthlyPriceText else annualPriceText
            }

            // Trial days take priority; next comes the upgrade-for-free text when the
            // single-product tag equals the monthly SKU; otherwise a plain start label.
            if (monthlyTrialDays != null) {
                tvPriceMonthly.text = ResourceHelper.getQuantityStringWithArgs(
                    if (!isSimplifiedFlavor()) R.plurals.p_day_free_trial_capitalized else R.plurals.p_start_d_day_free_trial,
                    monthlyTrialDays
                )
            } else if (keepSamePrice && tvBestValue.tag == monthlySubscription?.sku) {
                tvPriceMonthly.setText(R.string.upgrade_for_free)
            } else {
                tvPriceMonthly.setText(if (!isSimplifiedFlavor()) R.string.start_now else R.string.start_subscription)
            }

            // Same order of choices as the monthly card, compared against the annual SKU.
            if (annualTrialDays != null) {
                tvPriceAnnually.text = ResourceHelper.getQuantityStringWithArgs(
                    if (!isSimplifiedFlavor()) R.plurals.p_day_free_trial_capitalized else R.plurals.p_start_d_day_free_trial,
                    annualTrialDays
                )
            } else if (keepSamePrice && tvBestValue.tag == annualSubscription?.sku) {
                tvPriceAnnually.setText(R.string.upgrade_for_free)
            } else {
                tvPriceAnnually.setText(if (!isSimplifiedFlavor()) R.string.start_now else R.string.start_subscription)
            }

            (findViewById<View>(R.id.tvPriceForever) as? TextView)?.text = ResourceHelper.getStringWithArgs(R.string.for_only_s, lifetimePriceText)

            // keepSamePrice only changes the wording when there is no trial.
            findViewById<TextView>(R.id.tvBilledMonthly).text =
                if (monthlyTrialDays != null) ResourceHelper.getStringWithArgs(R.string.then_s_per_month, monthlyPriceText)
                else ResourceHelper.getStringWithArgs(if (keepSamePrice) R.string.s_per_month else R.string.s_per_month_no_free_trial, monthlyPriceText)

            // No trial shows the yearly price; a trial with annualAsTotal shows the yearly price
            // after it; any other trial shows the per-month share.
            findViewById<TextView>(R.id.tvBilledAnnually).text = when {
                annualTrialDays == null -> ResourceHelper.getStringWithArgs(if (keepSamePrice) R.string.s_per_year else R.string.s_per_year_no_free_trial, annualPriceText)
                annualAsTotal -> ResourceHelper.getStringWithArgs(R.string.then_s_per_year, annualPriceText)
                else -> ResourceHelper.getStringWithArgs(R.string.then_s_per_month_billed_annually, monthlyOfAnnualText)
            }

            // Both best-value and save texts use this one figure, comparing the per-month share of
            // the annual price with the monthly price.
            val savings = Iab.percentOff(monthlyOfAnnual, monthlyPrice)

            if (keepSamePrice)
                tvBestValue.setText(R.string.change_plan_keep_same_price)
            else
                tvBestValue.text = ResourceHelper.getStringWithArgs(R.string.best_value_save_d, savings)

            findViewById<TextView>(R.id.tvSave).text = ResourceHelper.getStringWithArgs(R.string.save_d, savings)
        }
    }

    /**
     * Parses the ISO 8601 free trial period of [skuDetails] into days, or null when there is no trial.
     */
    open fun getFreeTrialDays(skuDetails: SkuDetails): Int? {
        // For example, "P1W3D" gives 7 + 3 = 10 days and "P1M" gives 30; a period without a
        // leading P returns null right away.
        if (skuDetails.freeTrialPeriod.startsWith('P')) {
            var days = 0

            // Each unit is matched once with find(), so only the first number per unit counts;
            // years count as 365 days.
            val yearMatcher = Pattern.compile("[0-9]+Y").matcher(skuDetails.freeTrialPeriod)
            if (yearMatcher.find()) {
                val years = yearMatcher.group().extractInt()
                days += years?.times(365) ?: 0
            }

            val monthMatcher = Pattern.compile("[0-9]+M").matcher(skuDetails.freeTrialPeriod)
            if (monthMatcher.find()) {
                val months = monthMatcher.group().extractInt()
                days += months?.times(30) ?: 0
            }

            val weekMatcher = Pattern.compile("[0-9]+W").matcher(skuDetails.freeTrialPeriod)
            if (weekMatcher.find()) {
                val weeks = weekMatcher.group().extractInt()
                days += weeks?.times(7) ?: 0
            }

            val dayMatcher = Pattern.compile("[0-9]+D").matcher(skuDetails.freeTrialPeriod)
            if (dayMatcher.find()) {
                val dayCount = dayMatcher.group().extractInt()
                days += dayCount ?: 0
            }

            // A period that adds up to zero, such as "P0D", also returns null.
            if (days > 0)
                return days
        }

        return null
    }

    /**
     * Null when paymentMethodView is not a Spinner; then paymentMethod reads as the first enum
     * value and its setter does nothing.
     */
    val paymentSpinner: Spinner?
        get() = paymentMethodView as? Spinner

    /**
     * Without loaded details it buys the first configured product id containing ".monthly."; if
     * there is none, first() throws NoSuchElementException.
     */
    fun subscribeMonthly() {
        payForProduct(monthlySubscription?.sku ?: AppConfig.productIds.first { ".monthly." in it })
    }

    /**
     * Same fallback as subscribeMonthly, using ".yearly.".
     */
    fun subscribeAnnual() {
        payForProduct(annualSubscription?.sku ?: AppConfig.productIds.first { ".yearly." in it })
    }

    /**
     * A selected card is raised 16dp with an animation, and a deselected one is lowered to 0.
     */
    fun setPlanSelected(view: View, value: Boolean) {
        view.isSelected = value
        view.animate().translationZ(if (view.isSelected) ResourceHelper.dpToPx(16f) else 0f)
    }

    /**
     * The flags and arguments are restored before super.onCreate so they are in place for anything
     * it runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        isFinishingForResult = false
        ignoreStop = savedInstanceState != null && savedInstanceState.getBoolean("IGNORE_STOP")
        alternativeSelected = savedInstanceState != null && savedInstanceState.getBoolean("ALTERNATIVE_SELECTED")
        onCreateState(savedInstanceState)
        readArguments(savedInstanceState)
        super.onCreate(savedInstanceState)

        AppLogger.log("Tapped premium content while not premium: $reason")
        // Must be set before onResume or onPageScrollStateChanged use it, since it is lateinit.
        mainThreadHandler = Handler(Looper.getMainLooper())

        // Records that the upgrade screen was shown to a user who is not signed in.
        if (isSignUpOrSignIn && !isSignedIn())
            Preferences.putBoolean(Preferences.defaultPreferences(), "prefsKeyShowedUpgradeToGuest", true)

        // On the first creation only, not after a restore: marks the screen as seen, drops the
        // show-on-open flag, logs the screen and adds the business logos fragment.
        if (savedInstanceState == null) {
            Preferences.putBoolean(prefs, "prefsKeySeenUpgradeScreen", true)
            Preferences.remove(Preferences.defaultPreferences(), "prefsKeyShowUpgradeScreenOnOpenApp")
            trackScreen("upgrade")

            if (!isSimplifiedFlavor()) {
                trackScreen("upgrade scrollable")
                addFragment(Screen.BUSINESS_LOGOS, R.id.businessContainer)
            }

            // An "item" extra other than 0 is a notification id to cancel; each candidate service
            // that is running is asked to cancel it, and otherwise it is cancelled directly.
            if (intent.hasExtra("item")) {
                val notificationId = intent.getIntExtra("item", 0)

                if (notificationId != 0) {
                    DownloadProjectService.pendingRestart = false
                    // Each service is checked on its own, so the same id can be cancelled directly
                    // several times; cancelling an id already gone has no further effect.
                    val runningServices = NotificationService.runningServices

                    // Running services cancel their own notification, otherwise it is cancelled directly
                    if (runningServices.contains(DownloadProjectService::class.java.name)) {
                        startServiceSafely(this, AnkoInternals.createIntent(this, DownloadProjectService::class.java,
                                *arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)))
                    } else {
                        Notifications.notificationManager(this).cancel(notificationId)
                    }

                    if (runningServices.contains(PdfExportService::class.java.name)) {
                        startServiceSafely(this, AnkoInternals.createIntent(this, PdfExportService::class.java,
                                *arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)))
                    } else {
                        Notifications.notificationManager(this).cancel(notificationId)
                    }

                    // The PDF conversion and merge services are only checked when hasPdfConversion
                    // is true, and the import service only when hasPdfImport is true.
                    if (hasPdfConversion()) {
                        if (runningServices.contains(PdfConvertService::class.java.name)) {
                            startServiceSafely(this, AnkoInternals.createIntent(this, PdfConvertService::class.java,
                                    *arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)))
                        } else {
                            Notifications.notificationManager(this).cancel(notificationId)
                        }

                        if (runningServices.contains(PdfMergeService::class.java.name)) {
                            startServiceSafely(this, AnkoInternals.createIntent(this, PdfMergeService::class.java,
                                    *arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)))
                        } else {
                            Notifications.notificationManager(this).cancel(notificationId)
                        }

                        if (runningServices.contains(ConvertToPdfService::class.java.name)) {
                            startServiceSafely(this, AnkoInternals.createIntent(this, ConvertToPdfService::class.java,
                                    *arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)))
                        } else {
                            Notifications.notificationManager(this).cancel(notificationId)
                        }
                    }

                    if (hasPdfImport()) {
                        if (runningServices.contains(PdfImportService::class.java.name)) {
                            startServiceSafely(this, AnkoInternals.createIntent(this, PdfImportService::class.java,
                                    *arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)))
                        } else {
                            Notifications.notificationManager(this).cancel(notificationId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Billing setup is started on every start, including after returning from the background.
     */
    override fun onStart() {
        super.onStart()
        setup(null)
    }

    override fun onStop() {
        super.onStop()

        // In the sign-up or sign-in flow, leaving the screen finishes it unless ignoreStop is set,
        // it is already finishing or a configuration change is under way, and only when there is
        // no workspace id or no parent activity.
        if (isSignUpOrSignIn && !ignoreStop && !isFinishing && !isChangingConfigurations
                && (workspaceIdList.isEmpty() || !hasParentActivity())) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // Pages auto-advance only when there is more than one; onPause removes the callback so it
        // never runs twice.
        if (count > 1)
            mainThreadHandler.postDelayed(scrollPoller, 5000L)

        val sv = scrollView

        // Videos are checked only when the page is scrolled down, matching onScrollChanged;
        // scrollRect is refreshed first because updateVideoPlayback reads it.
        if (sv != null && sv.scrollY > 0 && !isSimplifiedFlavor()) {
            sv.getDrawingRect(scrollRect)
            updateVideoPlayback(findViewById(R.id.vv1))
            updateVideoPlayback(findViewById(R.id.vv2))
            updateVideoPlayback(findViewById(R.id.vv3))
        }
    }

    override fun onPause() {
        // Stops auto-advance and stops all three videos, so onResume and onScrollChanged start
        // them fresh.
        mainThreadHandler.removeCallbacks(scrollPoller)

        releaseVideo(findViewById(R.id.vv1))
        releaseVideo(findViewById(R.id.vv2))
        releaseVideo(findViewById(R.id.vv3))

        super.onPause()
    }

    /**
     * In the sign-up or sign-in flow, unless skipRedirectOnFinish was called, finishing opens
     * MainActivity with a start-session flag and the new-user flag.
     */
    override fun finish() {
        if (isSignUpOrSignIn && !isFinishingForResult) {
            val isNew = Preferences.getBoolean(prefs, "prefsKeyNew")

            AnkoInternals.internalStartActivity(this, MainActivity::class.java, arrayOf(
                "argStartSession" to true,
                "prefsKeyNew" to isNew
            ))

            // The new-user flag is cleared after being passed on, but only outside the main app or
            // when a micro app exists.
            if ((!isMainApp() || hasMicroApp()) && isNew)
                Preferences.putBoolean(prefs, "prefsKeyNew", false)

            if (!isVideoOrPaid()) {
                // KEEP with a unique name means a pending request from an earlier finish is kept,
                // and no second one is queued.
                WorkManager.getInstance(this)
                    .beginUniqueWork("FreeVersionNotificationWorker", ExistingWorkPolicy.KEEP,
                        OneTimeWorkRequest.Builder(FreeVersionNotificationWorker::class.java)
                            .setInitialDelay(5L, TimeUnit.SECONDS).build())
                    .enqueue()
            }
        }

        // Runs on every finish, whether or not the redirect happened.
        LimitedOffer.showDelayed()

        super.finish()
    }

    override fun onDestroy() {
        scrollView?.viewTreeObserver?.removeOnScrollChangedListener(this)

        // Creates a helper through the lazy getter if none exists yet, then ends its connection.
        billingHelper.endConnection()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base class handles the result first; then handleActivityResult receives the request
        // code only.
        handleActivityResult(requestCode)
    }

    override fun onEventMainThread(event: Event) {
        // An execute-action event changes the payment method only when its number equals this
        // activity's hashCode; any other command goes to handleEvent.
        if (event.command == "cmdExecuteAction") {
            if (event.number == hashCode())
                paymentMethod = event.data as PaymentMethod
        } else {
            handleEvent(event)
        }
    }

    /**
     * The visible part of the scroll view, refreshed before each round of updateVideoPlayback
     * calls.
     */
    private val scrollRect = Rect()

    /**
     * Plays a video while its center is within the visible part of the scroll view, and pauses it otherwise.
     */
    fun updateVideoPlayback(view: View?) {
        // Missing views are ignored, so layouts without a given video view still work.
        if (view == null)
            return

        try {
            // The id is the number extractInt takes from the view's resource entry name; when
            // there is none, the !! throws and the catch below logs it.
            val id = view.resources.getResourceEntryName(view.id).extractInt()!!

            // Skipped while a video is still being prepared, so repeated scroll events do not load
            // it again.
            if (!videoPrepared[id]) {
                var top = 0
                var v: View = view

                // Adds each ancestor's top up to the scroll view to get the video's offset in the
                // scroll content; if a parent is not a View, the cast throws and the error is
                // logged.
                while (v != scrollView) {
                    top += v.top
                    v = v.parent as View
                }

                val center = top + view.height / 2

                // For example, a visible range of 1000 to 2800 and a video at 2500 with height 400
                // give a center of 2700, which is in view.
                val inView = scrollRect.top < center && center < scrollRect.bottom

                val vv = view as? VideoView

                // Acts only when visibility and playing state disagree: an off-screen video is
                // paused, a started one resumes, and a new one is loaded.
                if (vv != null && inView != vv.isPlaying) {
                    if (!inView) {
                        vv.pause()
                    } else if (videoStarted[id]) {
                        vv.start()
                    } else {
                        // Marked as preparing before the listeners and URI are set; the prepared
                        // and error listeners clear the mark.
                        videoPrepared.put(id, true)

                        vv.setOnPreparedListener {
                            videoStarted.put(id, true)
                            videoPrepared.put(id, false)
                        }
                        vv.setOnErrorListener { _, _, _ ->
                            videoPrepared.put(id, false)
                            true
                        }
                        // Loops the video by restarting it on completion, unless the activity is
                        // finishing.
                        vv.setOnCompletionListener {
                            if (!isFinishing) vv.start()
                        }

                        // The raw resource is named from the id; for example, an id of 2 looks up
                        // upgrade_2.
                        val resId = ResourceHelper.getResourceId("upgrade_$id", "raw")

                        vv.setVideoURI(AppLogger.parseUri("android.resource://${ResourceHelper.packageName}/$resId"))

                        vv.start()
                    }
                }
            }
        } catch (e: Throwable) {
            AppLogger.logException(6, e)
        }
    }

    /**
     * Stops the video, removes its listeners and clears both flags so the next updateVideoPlayback
     * starts from a fresh load; returns the caught error, or null.
     */
    fun releaseVideo(view: View?): Throwable? {
        var error: Throwable? = null
        val v = view as? VideoView

        if (v != null) {
            try {
                v.stopPlayback()

                val id = v.resources.getResourceEntryName(v.id).extractInt()!!

                v.setOnPreparedListener(null)
                v.setOnErrorListener(null)
                v.setOnCompletionListener(null)

                videoStarted.put(id, false)
                videoPrepared.put(id, false)
            } catch (e: Throwable) {
                AppLogger.logException(6, e)
                error = e
            }
        }

        return error
    }

    /**
     * The two flags are written next to the billing state so onCreate can restore them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
        outState.putBoolean("IGNORE_STOP", ignoreStop)
        outState.putBoolean("ALTERNATIVE_SELECTED", alternativeSelected)
    }

    override fun setAppBarSelected(value: Boolean) {
        appBarLayout?.isSelected = value

        // The content is flat only when the app bar is not selected and the screen is in portrait
        // or in the pro-plus flow; any other case lifts it 4dp.
        scrollView?.getChildAt(0)?.elevation = if (!value && (!isLandscape || isProPlusFlow)) 0f else ResourceHelper.dpToPx(4f)
    }

    override fun setSkipHidden(value: Boolean) {}

    /**
     * Skip always reports hidden, and setSkipHidden above ignores requests to change it.
     */
    override fun isSkipHidden() = true

    override val shouldOpenBrandKit = false

    override fun canFinishOnBack(): Boolean = true

    override fun isLandingScreen2() = true

    private lateinit var mainThreadHandler: Handler

    // Moves to the next page every 5 seconds
    private val scrollPoller = object : Runnable {
        // Reposts itself after each page change, so it keeps running until removed in onPause or
        // when the user drags.
        override fun run() {
            showNextPage()
            mainThreadHandler.postDelayed(this, 5000L)
        }
    }

    /**
     * A drag stops auto-advance for good; only onResume posts it again.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
            mainThreadHandler.removeCallbacks(scrollPoller)
    }

    /**
     * Runs on every scroll change of the scroll view: slides the pricing bar, updates the
     * learn-more button and analytics, pans both previews and updates the videos.
     */
    override fun onScrollChanged() {
        scrollView?.let { sv ->
            val scrollY = sv.scrollY

            val svHeight = sv.height
            val svChild = sv.getChildAt(0)

            val upgradeOptions = findViewById<ConstraintLayout>(R.id.clUpgradeOptions)
            val seePricing = findViewById<RelativeLayout>(R.id.rlSeePricing)

            if (upgradeOptions != null && seePricing != null) {
                // The bar stays up while scrollY is below the child height minus the viewport and
                // options heights; for example, 5000 - 2000 - 800 = 2200.
                if (scrollY < svChild.height - svHeight - upgradeOptions.height) {
                    // Animations start only from a rest position; moving the bar 1px off it first
                    // means later scroll events during the animation no longer match, so the
                    // animation does not restart.
                    if (seePricing.translationY == svHeight.toFloat()) {
                        seePricing.translationY = svHeight.toFloat() - 1.0f
                        seePricing.animate().translationY(0.0f)
                    }
                } else if (seePricing.translationY == 0f) {
                    seePricing.translationY = 1.0f
                    seePricing.animate().translationY(svHeight.toFloat())
                }
            }

            if (!isSimplifiedFlavor()) {
                // The labeled run lets the hide branch return early, so the show check does not
                // run in the same event.
                run learnMore@{
                    val learnMore = findViewById<FloatingActionButton>(R.id.bLearnMore)
                    val llOverview = findViewById<LinearLayout>(R.id.llOverview)

                    // In the single-plan layout, scrolling past the overview disables and hides
                    // the button once and logs a partial-scroll event; it comes back only at
                    // scroll position 0.
                    if (learnMore != null && learnMore.isEnabled && llOverview != null && showsSinglePlan()
                            && scrollY >= llOverview.height) {
                        learnMore.isEnabled = false
                        learnMore.hide()

                        Analytics.logEvent("Upgrade scrolled partially", mapOf("reason" to reason))

                        return@learnMore
                    }

                    if (learnMore != null && !learnMore.isEnabled && scrollY == 0) {
                        learnMore.isEnabled = true
                        learnMore.show()
                    }
                }

                // Logs reaching the bottom only when the position changed since the last event, so
                // extra callbacks at the same spot do not log again.
                if (scrollY != lastScrollY && svChild.bottom - svHeight - scrollY == 0) {
                    Analytics.logEvent("Upgrade scrolled to bottom", mapOf("reason" to reason))
                }
            }

            // Scroll the previews along with the page
            findViewById<HorizontalScrollView>(R.id.hsvShutterstock)?.let { shutterstock ->
                val maxX = shutterstock.getChildAt(0).width.toFloat() - shutterstock.width

                // How far the viewport's bottom edge has moved past the preview's top, with the
                // parent and grandparent offsets added to reach scroll-content coordinates.
                val topClearance = scrollY + svHeight - shutterstock.top - (shutterstock.parent as View).top - (shutterstock.parent.parent as View).top

                // Grows from 0 when the preview enters at the bottom to 1 when it leaves at the
                // top; for example, 750 / (1000 + 500) = 0.5.
                val spaceTraversed = topClearance / (svHeight.toFloat() + shutterstock.height)

                // Pans only while the preview crosses the viewport; for example, 0.5 of an 800px
                // overflow scrolls to 400.
                if (spaceTraversed in 0.0f..1.0f) {
                    shutterstock.scrollTo((maxX * spaceTraversed).toInt(), 0)
                }
            }

            findViewById<NestedScrollView>(R.id.svGoogle)?.let { google ->
                val actualVisibleHeight = google.height.toFloat()
                val maxY = google.getChildAt(0).height - actualVisibleHeight

                // The vertical preview sits one level deeper, so three ancestor offsets are added.
                val topClearance = scrollY + svHeight - google.top - (google.parent as View).top - (google.parent.parent as View).top - (google.parent.parent.parent as View).top

                val spaceTraversed = topClearance / (svHeight + actualVisibleHeight)

                // Scrolls the same fraction, passed through ease, of the content height that
                // overflows.
                if (spaceTraversed in 0.0f..1.0f) {
                    google.scrollTo(0, (ease(spaceTraversed) * maxY).toInt())
                }
            }

            // Videos are only checked once the page is scrolled, and scrollRect is refreshed
            // first.
            if (scrollY > 0) {
                sv.getDrawingRect(scrollRect)
                updateVideoPlayback(findViewById(R.id.vv1))
                updateVideoPlayback(findViewById(R.id.vv2))
                updateVideoPlayback(findViewById(R.id.vv3))
            }

            lastScrollY = scrollY
        }
    }

}
