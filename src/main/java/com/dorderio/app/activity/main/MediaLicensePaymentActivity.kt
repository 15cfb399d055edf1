/*
 * Shows the payment screen for licensing one or more marketplace media items, with a collapsing
 * header image of the selected item above the payment form. The base LicensePaymentActivity runs
 * the payment, while this subclass supplies its views, reads the brand kit context and media
 * picking flow from the intent, and posts the licensed asset as an event after a successful
 * purchase. show() loads the selected item's image in two stages: first a cache-only thumbnail
 * once the coordinator is laid out, then a larger version. The inset listener and the layout
 * callbacks share the inset, toolbar and coordinator height fields, and both use them to recompute
 * the content's minimum height.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.createBitmapDrawableWithDefaults
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.replaceImageFolder
import com.dorderio.app.utilities.setShowCompanyAssets
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fetchBitmap
import com.dorderio.core.util.intoWithCallback
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withPlaceholderAndBrokenImage
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.NetworkPolicy
import com.stripe.android.view.CardMultilineWidget
import app.display.setOnApplyWindowInsets
import kotlinx.android.synthetic.main.activity_media_license_payment.*
import app.core.logException
import app.model.BrandKitItem
import org.json.JSONObject

class MediaLicensePaymentActivity : LicensePaymentActivity() {

    /** The collapsed toolbar's scrim shows once the image is scrolled up to the toolbar, which sits below the status bar inset. */
    private fun updateScrimTopHeight(topInset: Int) {
        collapsingToolbar?.scrimVisibleHeightTrigger = getToolbarHeight() + topInset
    }

    /**
     * Each assignment also toggles company asset display, but only while no context came from the
     * intent; onCreate sets argBrandKitContext before assigning, so an intent-given context skips
     * that toggle.
     */
    override var brandKitContext = BrandKitContext.defaultContext
        set(value) {
            field = value

            if (argBrandKitContext == null)
                setShowCompanyAssets(value.isCompany)
        }

    /**
     * Null when the intent extra is missing or its index is outside BrandKitContext.values(); it
     * is also sent as the extra of the licensing event.
     */
    private var argBrandKitContext: BrandKitContext? = null

    override val layoutId = R.layout.activity_media_license_payment

    override fun getLayoutRes(viewType: Int): Int = R.layout.item_licenseable_media

    /**
     * These getters hand the base payment logic the matching views of this activity's layout.
     */
    override val cardWidget: CardMultilineWidget get() = cardInput

    override val actionButton: TextView get() = bOrder

    override val creditsLabel: TextView get() = tvAvailableCredits

    override val paymentMethodField: EditText get() = etPaymentMethod

    override val paymentMethodLayout: TextInputLayout get() = tilPaymentMethod

    override val totalLabel: TextView get() = tvPrice

    override val trialNoticeView: TextView get() = bBuyCredit

    override val addToAssetsButton: TextView get() = bContext

    /**
     * Stays null unless the intent names a flow; it is passed along with the licensing event.
     */
    private var mediaPickingFlow: MediaPickingFlow? = null

    /**
     * Zero until the coordinator is laid out, and the inset listener only sets the content minimum
     * height once it is positive.
     */
    private var coordinatorHeight = 0
    private var topInset = 0
    private var bottomInset = 0
    /**
     * Starts as the action bar height and is later replaced by the larger of the image height and
     * the top inset plus the action bar height.
     */
    private var toolbarHeight = 0

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<MarketplaceItem> =
        LicensePayment.ViewHolder(this, v)

    override fun onItemClick(v: View, position: Int) {
        // updateContentHeight sets this back to true once an image for the shown item loads;
        // tapping the item already shown changes nothing further.
        isConfigurationChanging = false

        val item = items[position]

        if (selectedItem != item) {
            show(item)
            invalidateOptionsMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The default of -1 makes getOrNull return null, so a missing extra keeps the default
        // context.
        argBrandKitContext = BrandKitContext.values().getOrNull(intent.getIntExtra("argBrandKitContext", -1))

        if (argBrandKitContext != null)
            brandKitContext = argBrandKitContext!!

        if (intent.hasExtra("argMediaPickingFlow"))
            // valueOf throws if the extra is not the name of a MediaPickingFlow constant.
            mediaPickingFlow = MediaPickingFlow.valueOf(intent.getStringExtra("argMediaPickingFlow")!!)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        onViewCreated(savedInstanceState)
        setupScrollListener()
        setUpButtons(savedInstanceState)

        if (licenses.isEmpty()) {
            // finish() does not return from this method, so the remaining setup still runs;
            // firstOrNull keeps the transition name lookup from throwing on an empty list.
            finish()
        }

        ivImage.transitionName = intent.getStringExtra("argTransitionName") ?: licenses.firstOrNull()?.licenseId

        toolbarHeight = ToolbarActivity.actionBarHeight

        // Insets can arrive before or after the coordinator is measured, so this path and show()
        // both recompute the content minimum height.
        sv.setOnApplyWindowInsets {
            topInset = it.systemWindowInsetTop
            bottomInset = it.systemWindowInsetBottom

            // The image extends below the status bar
            (ivImage.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -topInset
            ivImage.requestLayout()

            updateScrimTopHeight(topInset)

            if (coordinatorHeight > 0)
                // For example, a 1800 px coordinator, a 168 px toolbar and a 48 px bottom inset
                // give a 1584 px minimum.
                llContent.minimumHeight = coordinatorHeight - toolbarHeight - bottomInset
        }

        // With a single license the description and price show as text; with two or more the list
        // replaces them.
        if (licenses.size < 2) {
            recyclerView.visibility = View.GONE
        } else {
            tvDescription.visibility = View.GONE
            tvProductPrice.visibility = View.GONE
        }

        selectedItem?.let {
            show(it)
        }
    }

    override fun onLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitItem>>,
        assets: List<BrandKitItem>,
        joParams: JSONObject,
        success: Boolean
    ) {
        super.onLicensed(assetsByLicenseId, assets, joParams, success)

        if (success) {
            // getValue throws when there are no assets for the first paying item's license, and
            // first() throws on an empty collection; either failure is logged and shown as a
            // request error.
            val error = try {
                Event(
                    "cmdBrandKitElementSelected",
                    data = assetsByLicenseId.getValue(payingItems.first().licenseId).first(),
                    extra = argBrandKitContext,
                    flow = mediaPickingFlow
                ).post(500L)
                null
            } catch (t: Throwable) {
                logException(6, t)
                t
            }

            if (error != null)
                showRequestError()
        }
    }

    override fun setLicenseEnabled(licenseId: String, enabled: Boolean) {
        super.setLicenseEnabled(licenseId, enabled)

        // Whether the license is enabled or disabled, changing the currently shown one switches
        // the display back to the first license.
        if (selectedItem?.licenseId == licenseId && licenses.isNotEmpty()) {
            show(licenses.first())
        }
    }

    /**
     * Records the item as selected, fills its text, then loads its image once the coordinator has
     * a size; callbacks check that the item is still selected so loads for an earlier item are
     * ignored.
     */
    fun show(item: MarketplaceItem) {
        selectedItem = item

        tvDescription.text = item.description
        tvProductPrice.text = tvPrice.text

        var coordinatorWidth = 0

        // Runs only for a successful load of the still-selected item; for example, a 600 px image,
        // a 72 px inset and a 168 px action bar give a toolbar height of 600.
        val updateContentHeight: MediaLicensePaymentActivity.(Boolean) -> Unit = { success ->
            if (success && selectedItem == item) {
                isConfigurationChanging = true

                ivImage.onLaidOut {
                    toolbarHeight = maxOf(height, topInset + ToolbarActivity.actionBarHeight)

                    llContent.minimumHeight = coordinatorHeight - toolbarHeight - bottomInset
                }
            }
        }

        // Runs even if the thumbnail failed, first adjusting the height, then loading the large
        // version and falling back to the thumbnail size when the large version has no size.
        val updateContentHeightAndLoadLargerVersion: MediaLicensePaymentActivity.(Boolean) -> Unit = { success ->
            if (selectedItem == item) {
                updateContentHeight(this, success)

                val largeVersion = item.getBestLargeVersion()
                val largeSize = largeVersion?.size ?: item.thumbSize
                // Fit the image into three quarters of the coordinator's height
                val size = largeSize?.let { fitSize(it, Size(coordinatorWidth, coordinatorHeight * 3 / 4)) }
                val url = largeVersion?.url ?: item.url?.replaceImageFolder(if (isTablet) "/web/" else "/tab/")

                // With a known positive size the image is resized directly; otherwise the bitmap
                // is fetched first so its own dimensions can be fitted. A successful earlier load
                // keeps the current drawable as the placeholder.
                if (size != null && size.width > 0f && size.height > 0f)
                    loadAsap(url)
                        .withPlaceholderAndBrokenImage(if (success) ivImage.drawable else createBitmapDrawableWithDefaults(this@MediaLicensePaymentActivity, size))
                        .resizeTo(size.width, size.height).centerCrop(Gravity.TOP or GravityCompat.START)
                        .intoWithCallback(ivImage, this, updateContentHeight)
                else
                    loadAsap(url).fetchBitmap(this@MediaLicensePaymentActivity) { bitmap ->
                        if (bitmap != null) {
                            // The bitmap's longer side is cut to four fifths before fitting:
                            // 1000x2000 becomes 800x2000, and 2000x1000 becomes 2000x800.
                            val coordinatorSize = Size(coordinatorWidth, coordinatorHeight * 3 / 4)
                            val fittedSize = fitSize(
                                if (item != null) {
                                    if (bitmap.height > bitmap.width) Size(bitmap.width * 4 / 5, bitmap.height)
                                    else Size(bitmap.width, bitmap.height * 4 / 5)
                                } else Size(bitmap.width, bitmap.height),
                                coordinatorSize
                            )
                            loadAsap(url)
                                .withPlaceholderAndBrokenImage(if (success) ivImage.drawable else createBitmapDrawableWithDefaults(this, fittedSize))
                                .resizeTo(fittedSize.width, fittedSize.height).centerCrop(Gravity.TOP or GravityCompat.START)
                                .intoWithCallback(ivImage, this, updateContentHeight)
                        }
                    }
            }
        }

        // Sizes depend on the coordinator's measured dimensions, so nothing loads until it is laid
        // out, and nothing loads at all if the coordinator is null.
        coordinatorLayout?.onLaidOut {
            coordinatorWidth = width
            coordinatorHeight = height

            llContent.minimumHeight = coordinatorHeight - toolbarHeight - bottomInset

            // Passing true makes it wait for the image's layout and recompute the toolbar height
            // before any bitmap arrives.
            updateContentHeight(this@MediaLicensePaymentActivity, true)

            val size = item.thumbSize?.let { fitSize(it, Size(coordinatorWidth, coordinatorHeight * 3 / 4)) }
            // The direct thumbnail URL wins; otherwise the best thumbnail version for the device
            // type is used.
            val url = item.thumbUrl ?: item.getBestThumbVersion(isTablet)?.url

            if (size != null && size.width > 0f && size.height > 0f)
                // The OFFLINE policy lets Picasso serve this thumbnail only from its cache, and
                // success or failure then goes on to the larger version.
                loadAsap(url)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .withPlaceholderAndBrokenImage(createBitmapDrawableWithDefaults(this@MediaLicensePaymentActivity, size))
                    .resizeTo(size.width, size.height).centerCrop(Gravity.TOP or GravityCompat.START)
                    .intoWithCallback(ivImage, this@MediaLicensePaymentActivity, updateContentHeightAndLoadLargerVersion)
            else
                loadAsap(url).fetchBitmap(this@MediaLicensePaymentActivity) { bitmap ->
                    if (bitmap != null) {
                        val coordinatorSize = Size(coordinatorWidth, coordinatorHeight * 3 / 4)
                        val fittedSize = fitSize(
                            if (item != null) {
                                if (bitmap.height > bitmap.width) Size(bitmap.width * 4 / 5, bitmap.height)
                                else Size(bitmap.width, bitmap.height * 4 / 5)
                            } else Size(bitmap.width, bitmap.height),
                            coordinatorSize
                        )
                        loadAsap(url)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .withPlaceholderAndBrokenImage(createBitmapDrawableWithDefaults(this, fittedSize))
                            .resizeTo(fittedSize.width, fittedSize.height).centerCrop(Gravity.TOP or GravityCompat.START)
                            .intoWithCallback(ivImage, this@MediaLicensePaymentActivity, updateContentHeightAndLoadLargerVersion)
                    } else
                        updateContentHeightAndLoadLargerVersion(this, false)
                }
        }
    }
}
