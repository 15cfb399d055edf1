/*
 * Shows a screen where the user can spend stored credit to unlock a licenseable image, a template,
 * a project or a PDF import, or open an upgrade offer instead. onCreate reads the balance from
 * default preferences and the target objects from intent extras before calling super.onCreate.
 * onCreateView then picks a preview image and a message from those fields. refresh sets the
 * description, disclaimer, balance text and spend button, and runs again when an event reports a
 * changed balance. SufficientCreditHandler takes a fresh balance, posts the matching use-credit
 * event and closes the screen, while finish posts a cancellation when no credit was spent.
 */
package com.dorderio.app.activity

import android.graphics.Paint
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.network.reportBrokenCloudFront
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.createBitmapDrawableWithDefaults
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.isFullAccess
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.pickImageSizePath
import com.dorderio.app.utilities.replaceImageFolder
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.fetch
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.intoWithCallback
import com.dorderio.core.util.intoWithViewCallback
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.fetchBitmap
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToDisplay
import com.dorderio.core.util.toObject
import com.dorderio.core.util.withPlaceholderAndBrokenImage
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.display.applyHorizontalInsetPadding
import app.display.applyWindowInsetPadding
import app.display.colorOf
import app.display.displayMetrics
import app.display.dpToPxInt
import app.display.findActivity
import app.display.formattedString
import app.display.getDefaultPreferences
import app.display.getInt
import app.display.pluralString
import app.display.stringOf
import app.display.toHexString
import app.core.fromHtml
import kotlinx.android.synthetic.main.activity_available_credit.*
import app.listeners.AvailableCreditInfoClickListener
import app.listeners.ClickListener
import app.model.Design
import app.model.DesignTemplate
import app.model.Format
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.callbacks2.RoundedBitmapTransformation

class AvailableCreditActivity : ToolbarActivity() {

    /**
     * Balance read from "prefsKeyCredit". It is compared with requiredCredit to decide whether
     * bCredit is shown.
     */
    var credit = 0
    /**
     * Stays 1 unless the intent carries "argRequiredCredit".
     */
    var requiredCredit = 1

    var previewUrl: String? = null
    @JvmField
    var template: DesignTemplate? = null
    var layoutFormat: Format? = null
    @JvmField
    var project: Project? = null
    @JvmField
    var licenseable: MarketplaceItem? = null
    /**
     * -1 means no page was chosen. Sizing then reads the first project page, and the project event
     * sends the whole project.
     */
    var pageIndex = -1
    @JvmField
    var item: Int = 0
    /**
     * Set by SufficientCreditHandler just before finish, so finish skips the cancellation event.
     */
    var creditUsed = false
    var pdfFlow = false

    /**
     * Any licenseable makes this true. With neither template nor project, it is true only for full
     * access without an active pro plus, and it is false otherwise.
     */
    val isLicenseFlow: Boolean
        get() = if (licenseable != null) true else if (template == null && project == null) !isProPlusActive && isFullAccess else false

    override val layoutId: Int
        get() = R.layout.activity_available_credit

    override val themeColor: Int
        get() = colorOf(R.color.iconActive)

    override val toolbarTitleColor: Int
        get() = colorOf(R.color.iconActive)

    override fun onCreateView(savedInstanceState: Bundle?) {
        toolbar?.applyHorizontalInsetPadding()
        llTopHalf.applyWindowInsetPadding(true, false)
        llBottomHalf.applyWindowInsetPadding(true)

        // Read once so the preview, message and upgrade listener below all agree on the same
        // answer.
        val licenseFlow = isLicenseFlow
        if (licenseFlow) {
            loadResource(R.drawable.example_image)
                    .transform(RoundedBitmapTransformation(1.dpToPxInt))
                    .into(ivPreview)
        }

        // With nothing to preview, a PDF flow shows clPreview and every other flow shows
        // ivPreview.
        if (template == null && project == null && licenseable == null) {
            if (pdfFlow)
                clPreview.visibility = View.VISIBLE
            else
                ivPreview.visibility = View.VISIBLE
        } else {
            ivPreview.visibility = View.VISIBLE
            // With pageIndex at -1, coerceAtLeast reads page 0, so a project always has a page to
            // size from.
            val projectPage = project?.pages?.get(pageIndex.coerceAtLeast(0))
            // Size comes from the licenseable thumbnail first, then the layout format, then the
            // project page. If none of them has a size, the integers below fall to 0.
            val imageWidthDouble = licenseable?.thumbSize?.width?.toDouble() ?: layoutFormat?.width?.toDouble() ?: projectPage?.width
            val imageHeightDouble = licenseable?.thumbSize?.height?.toDouble() ?: layoutFormat?.height?.toDouble() ?: projectPage?.height
            var imageWidth = imageWidthDouble?.toInt() ?: 0
            var imageHeight = imageHeightDouble?.toInt() ?: 0
            // Local copies are captured by the laid-out callback, so it uses the values as they
            // were at this point.
            val template = template
            val pageIndex = pageIndex
            val previewUrl = previewUrl

            // Runs once ivPreview has been measured, so its width and height can drive the resize.
            ivPreview.onLaidOut {
                visibility = View.VISIBLE
                val width = this.width
                val height = this.height
                // The URL comes from previewUrl, then the licenseable thumbnail, then the chosen
                // Design page, then the template cover, then a project page path sized for the
                // image.
                val url = previewUrl ?: licenseable?.thumbUrl ?: (template as? Design)?.let { design -> design.pages.getOrNull(pageIndex)?.buildUrl(design, imageWidthDouble, imageHeightDouble, false) } ?: template?.getCover(imageWidthDouble, imageHeightDouble, false) ?: projectPage?.adjustSizePath(pickImageSizePath(imageWidthDouble ?: 0.0, imageHeightDouble ?: 0.0))

                val loadImage = loadPath(url).transform(RoundedBitmapTransformation(1.dpToPxInt))
                // A wider-than-tall image fits the view width. For example, an 800x600 image in a
                // 300px-wide view becomes resize(300, 0). Otherwise the image fits the view
                // height, or the display size if the view has none.
                if (width > 0 && imageWidth > imageHeight) loadImage.resize(width, 0) else if (height > 0) loadImage.resize(0, height) else loadImage.resizeToDisplay()

                // Only templates get a second attempt, with the final argument of buildUrl or
                // getCover set to true.
                if (template != null) {
                    loadImage.error(if (licenseFlow) R.drawable.example_image else R.drawable.example_template)
                            .intoWithViewCallback(this, this, this) { success ->
                                visibility = View.VISIBLE

                                // The first URL may point at a CDN host that failed, so retry with the fallback URL
                                if (!success && AppConfig.cloudFrontHosts.values.any { url != null && url.contains(it) }) {
                                    // An explicit previewUrl has no alternative, so no retry is
                                    // made.
                                    val fallbackUrl = if (previewUrl != null)
                                        null
                                    else
                                        (template as? Design)?.let { design -> design.pages.getOrNull(pageIndex)?.buildUrl(design, imageWidthDouble, imageHeightDouble, true) } ?: template.getCover(imageWidthDouble, imageHeightDouble, true)

                                    if (fallbackUrl != null) {
                                        val loadImageFallback = loadPath(fallbackUrl).transform(RoundedBitmapTransformation(1.dpToPxInt))
                                        if (width > 0 && imageWidth > imageHeight) loadImageFallback.resize(width, 0) else if (height > 0) loadImageFallback.resize(0, height) else loadImageFallback.resizeToDisplay()
                                        loadImageFallback.error(if (licenseFlow) R.drawable.example_image else R.drawable.example_template)
                                                .intoWithCallback(this, context) { fallbackSuccess ->
                                                    if (url != null && fallbackSuccess)
                                                        // A report is sent only when the retry loaded,
                                                        // pairing the failed URL with the one that worked.
                                                        reportBrokenCloudFront(context, url, fallbackUrl)
                                                }
                                    }
                                }
                            }
                } else {
                    // The callback target is the activity found from the view's context, or null
                    // if that is not this activity.
                    loadImage.intoWithCallback(this, context?.findActivity() as? AvailableCreditActivity) { success ->
                        if (success) {
                            this@onLaidOut.visibility = View.VISIBLE

                            val marketplaceItem = licenseable
                            if (marketplaceItem != null) {
                                // The best large version supplies both URL and size when present.
                                // Otherwise the thumbnail size is used and the URL is derived from
                                // the licenseable URL.
                                val largeVersion = marketplaceItem.getBestLargeVersion()
                                val size = largeVersion?.size ?: licenseable?.thumbSize
                                if (size != null) {
                                    imageWidth = size.width.toInt()
                                    imageHeight = size.height.toInt()
                                }
                                val largerUrl = largeVersion?.url ?: licenseable?.url?.replaceImageFolder("/tab/")

                                val loadLargerImage = loadPath(largerUrl).transform(RoundedBitmapTransformation(1.dpToPxInt))
                                // With a known size, the larger image is resized by orientation.
                                // Without one, the bitmap is fetched first so its real size can be
                                // measured.
                                if (imageWidth > 0 && imageHeight > 0) {
                                    if (imageWidth > imageHeight)
                                        loadLargerImage.resize(width, 0)
                                    else
                                        loadLargerImage.resize(0, height)

                                    // success is always true here, so the thumbnail already in
                                    // ivPreview stays as the placeholder until the larger image
                                    // arrives.
                                    val request = loadLargerImage
                                            .withPlaceholderAndBrokenImage(if (success) ivPreview?.drawable else createBitmapDrawableWithDefaults(this, Size(imageWidth, imageHeight)))
                                            .centerCrop(Gravity.TOP or Gravity.START)
                                    ivPreview?.let { request.into(it) }
                                } else {
                                    loadPath(largerUrl).fetchBitmap(this) { bitmap ->
                                        if (bitmap != null) {
                                            val viewSize = Size(ivPreview.width, ivPreview.height)
                                            // For a licenseable, a fifth of the longer side is
                                            // trimmed before fitting. For example, a 1000x800
                                            // bitmap becomes 1000x640 through integer math.
                                            val originalSize = if (licenseable != null) {
                                                if (bitmap.height > bitmap.width)
                                                    Size(bitmap.width * 4 / 5, bitmap.height)
                                                else
                                                    Size(bitmap.width, bitmap.height * 4 / 5)
                                            } else {
                                                Size(bitmap.width, bitmap.height)
                                            }
                                            // The trimmed size is passed through fitSize against
                                            // the view's current size, and the result sets the
                                            // resize target.
                                            val size = fitSize(originalSize, viewSize)

                                            val request = loadPath(largerUrl)
                                                    .withPlaceholderAndBrokenImage(if (success) ivPreview?.drawable else createBitmapDrawableWithDefaults(this, size))
                                                    .resizeTo(size.width, size.height)
                                                    .centerCrop(Gravity.TOP or Gravity.START)
                                            ivPreview?.let { request.into(it) }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A failed thumbnail hides the image and shows clPreview in its place.
                            this@onLaidOut.visibility = View.GONE
                            clPreview.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        // Trial length defaults to 14 days. It feeds both the message and the upgrade click
        // listener.
        val days = getDefaultPreferences().getInt("annualFreeTrial", 14)

        if (licenseFlow) {
            // A missing config, a missing "shutterstock" object or a missing count all give 0,
            // which falls back to the fixed string.
            val millionsIncluded = Dorderio.config?.let {
                it.optJSONObject("shutterstock")?.optInt("million_images_included_in_pro_plus")
            } ?: 0

            if (millionsIncluded > 0)
                tvMessage.text = pluralString(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, millionsIncluded)
            else
                tvMessage.setText(R.string.unlimited_access_to_over_x_shutterstock_images)
        } else {
            // The checks run in order: a PDF project first, then a PDF flow with a template, then
            // any PDF flow, and last the trial-days text.
            if (project?.isPdf == true)
                tvMessage.setText(R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads)
            else if ((isPdfFlavor || pdfFlow) && template != null)
                tvMessage.setText(R.string.edit_pdfs_and_unlock_all_templates_with_no_limitations)
            else if (isPdfFlavor || pdfFlow)
                tvMessage.setText(R.string.import_and_edit_pdfs_with_no_limitations)
            else {
                // If days is 0 or less, the text names no day count.
                if (days > 0)
                    tvMessage.text = pluralString(R.plurals.p_unlock_all_templates_for_d_days, days)
                else
                    tvMessage.setText(R.string.unlock_all_templates)
            }
        }

        // Only landscape screens at or below extra-high density get the smaller message text.
        if (isLandscape) {
            val densityDpi = displayMetrics.densityDpi
            if (densityDpi <= DisplayMetrics.DENSITY_XHIGH)
                tvMessage.textSize = 16f
        }

        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        llUpgrade.applyHorizontalInsetPadding()
        llUpgrade.setOnClickListener(AvailableCreditInfoClickListener(this, licenseFlow, days))

        bBuyCredit.setOnClickListener(ClickListener(this, 1))

        // refresh fills the description, disclaimer, balance and spend button, which can all
        // change later.
        refresh()
    }

    /**
     * The base finish runs first. The cancellation then posts only when no credit was spent and an
     * item was given.
     */
    override fun finish() {
        super.finish()

        if (!creditUsed && item != 0)
            Event("cmdUseCreditCancelled", item).post(0)
    }

    /**
     * Every field is filled from preferences and extras before super.onCreate, so whatever the
     * base class runs during creation already sees them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        credit = getDefaultPreferences().getInt("prefsKeyCredit")

        if (intent.hasExtra("argRequiredCredit"))
            requiredCredit = intent.getIntExtra("argRequiredCredit", requiredCredit)

        previewUrl = intent.getStringExtra("argPreviewUrl")

        val templateJson = intent.getStringExtra("argTemplate")
        // Parsing is tried only on text wrapped in braces. A Design is tried first, and a plain
        // DesignTemplate only if that parse gives null.
        if (templateJson?.startsWith('{') == true && templateJson.endsWith('}'))
            template = templateJson.toObject(object : TypeToken<Design>() { }) ?: templateJson.toObject(object : TypeToken<DesignTemplate>() { })

        if (intent.hasExtra("argLayoutFormat"))
            layoutFormat = intent.extras?.getJsonExtraFromBundle("argLayoutFormat", object : TypeToken<Format>() {})
        if (intent.hasExtra("argProject"))
            project = intent.extras?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {})
        if (intent.hasExtra("argLicenseable"))
            licenseable = intent.extras?.getJsonExtraFromBundle("argLicenseable", object : TypeToken<MarketplaceItem>() {})

        // Missing extras keep the defaults: pageIndex -1, item 0 and pdfFlow false.
        pageIndex = intent.getIntExtra("index", pageIndex)
        item = intent.getIntExtra("item", item)
        pdfFlow = intent.getBooleanExtra("argPdfFlow", false)

        super.onCreate(savedInstanceState)
    }

    /**
     * An unlock closes the screen, and a credit change re-reads the balance and refreshes. A fetch
     * in progress shows the progress indicator until the change arrives.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> {
                finish()
            }
            "cmdNotifyCreditChanged" -> {
                credit = getDefaultPreferences().getInt("prefsKeyCredit")
                refresh()
                setProgressVisibility(View.GONE)
            }
            "cmdNotifyFetchingCredit" ->
                setProgressVisibility(View.VISIBLE)
        }
    }

    /**
     * The description is chosen in this order: licenseable, license flow, multi-page Design,
     * template, PDF project, PDF flow, then a fallback. The last two license-style cases hide the
     * description and show the disclaimer instead.
     */
    fun refresh() {
        // Gravity is reset on every run because one branch below switches the disclaimer to START.
        tvDisclaimer.gravity = Gravity.CENTER
        tvDescription.gravity = Gravity.CENTER
        tvDescription.visibility = View.VISIBLE
        tvDescription.text = when {
            licenseable != null -> pluralString(R.plurals.p_unlocking_this_image_forever_will_use_d_credits, requiredCredit)
            isLicenseFlow -> {
                tvDisclaimer.run {
                    setText(R.string.most_images_use_1_credit)
                    visibility = View.VISIBLE
                }

                tvDescription.visibility = View.GONE

                ""
            }
            else -> {
                // A Design with more than one page is described as a whole set. Any other template
                // is described as a single template.
                val pageCount = (template as? Design)?.pages?.size ?: 0

                if (pageCount > 1)
                    pluralString(R.plurals.p_unlocking_this_whole_set_of_templates_forever_will_use_d_credits, requiredCredit)
                else if (template != null)
                    pluralString(R.plurals.p_unlocking_this_template_forever_will_use_d_credits, requiredCredit)
                else if (project?.isPdf == true)
                    formattedString(R.string.required_d, requiredCredit)
                else if (pdfFlow) {
                    tvDisclaimer.run {
                        text = pluralString(R.plurals.p_each_d_page_import_uses_a_credit, 10)
                        visibility = View.VISIBLE
                    }
                    pluralString(R.plurals.p_importing_this_pdf_will_use_d_credits, requiredCredit)
                }
                else {
                    tvDisclaimer.run {
                        text =
                                if (isPdfFlavor || pdfFlow) {
                                    gravity = Gravity.START
                                    formattedString(R.string.each_d1_page_import_uses_a_credit_etc_d1_pages_d2_to_d3_pages_etc, 10, 11, 20)
                                } else {
                                    // The PRES micro app quotes 2 credits and every other app
                                    // quotes 1.
                                    pluralString(R.plurals.p_most_templates_use_d_credits, if (microApp != MicroApp.PRES) 1 else 2)
                                }

                        visibility = View.VISIBLE
                    }

                    tvDescription.visibility = View.GONE
                    ""
                }
            }
        }

        // The balance is formatted as HTML with the count colored by the orange resource's hex
        // value.
        tvCredit.text = pluralString(R.plurals.p_you_have_d_credits, credit, colorOf(R.color.orange).toHexString()).fromHtml()

        // The spend button shows only when the balance covers the cost. For example, credit 0 with
        // requiredCredit 1 hides it.
        if (credit < requiredCredit) {
            bCredit.visibility = View.GONE
        } else {
            bCredit.run {
                // Labels are checked in order: image, template, PDF import, then generic. The PDF
                // case holds for pdfFlow, or for isPdfFlavor together with a nonzero item, since
                // && binds tighter than ||.
                text = if (licenseable != null) stringOf(R.string.unlock_image) else if (template != null) stringOf(R.string.unlock_template) else if (pdfFlow || isPdfFlavor && item != 0) stringOf(if (isPdfFreeFlavor) R.string.edit_everything else R.string.import_and_edit) else stringOf(R.string.use_credit)
                setOnClickListener(ToolbarClickListener(this@AvailableCreditActivity, 0))
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Receives an updated balance, probably after a credit request. It spends the credit only if
     * the new balance still covers the cost.
     */
    inner class SufficientCreditHandler : (Int?) -> Unit {
        override fun invoke(newCredit: Int?) {
            // A null balance counts as a failed request and shows the request error.
            if (newCredit != null) {
                credit = newCredit

                if (credit < requiredCredit) {
                    bCredit.visibility = View.GONE
                } else {
                    // The analytics parameter names the first target present: image, then
                    // template, then project, else a PDF import.
                    Analytics.logEvent("use_credit", mapOf(licenseable?.let { Pair("image", it.licenseId) } ?: template?.let { Pair("template", it.id.toString()) } ?: project?.let { Pair("project", it.encodedId) } ?: Pair("import", "pdf")))

                    // Local copies let the when branches smart-cast the nullable fields.
                    val licenseable = licenseable
                    val template = template
                    val project = project
                    when {
                        licenseable != null ->
                            Event("cmdUseCreditOnLicenseable", previewUrl ?: "", item, data = licenseable).post(0)
                        template != null ->
                            Event("cmdUseCreditOnTemplate", previewUrl ?: "", item, data = template, extra = pageIndex).post(0)
                        project != null ->
                            Event("cmdUseCreditOnProject", previewUrl ?: "", item, data = if (pageIndex >= 0) project.pages[pageIndex] else project).post(0)
                        else ->
                            Event("cmdUseCreditOnItem", previewUrl ?: "", item).post(0)
                    }

                    // Set before finish so the cancellation event is not posted.
                    creditUsed = true

                    finish()
                }
            } else {
                showRequestError()
            }

            // The progress indicator is hidden whether the request succeeded or failed.
            setProgressVisibility(View.GONE)
        }
    }

    companion object {
        const val zero = 0
    }
}
