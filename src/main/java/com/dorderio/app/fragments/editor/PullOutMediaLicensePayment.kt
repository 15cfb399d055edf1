/*
 * Runs the license-payment screen for pulled-out media. It binds the inherited payment flow to
 * this layout's views and reads export and exit arguments to label the buttons. Once licensing
 * completes, it either adds the assets to the brand kit quietly or merges them into the list, then
 * pings a generated link per license on a background thread. The result is reported by posting
 * events on the UI thread. Every view getter calls requireView(), so they work only while the
 * fragment's view exists.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.dorderio.core.util.withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.addAssetsToBrandKitQuietly
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingOnce
import com.dorderio.app.utilities.setShowCompanyAssets
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.toJsonString
import com.dorderio.core.view.Button
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.view.CardMultilineWidget
import com.dorderio.core.util.textResId
import app.core.toolbarActivity
import app.model.BrandKitItem
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class PullOutMediaLicensePayment : LicensePaymentScreen() {
    companion object {
        const val DEFAULT_ARG = 0
    }


    override val screen = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT

    @JvmField var exportFlow: ExportFlow? = null
    /**
     * False unless the argument is explicitly true; passed as the flag of the cmdOnLicensed event.
     */
    @JvmField var exitFlow = false

    override val layoutId: Int
        get() = R.layout.fragment_pull_out_media_license_payment

    val isRefreshable: Boolean
        get() = false
    override fun canRefresh() = isRefreshable

    /**
     * Each getter looks the view up again on every access rather than caching it.
     */
    override val actionButton
        get() = requireView().findViewById<Button>(R.id.bOrder)

    override val creditsLabel: TextView
        get() = requireView().findViewById(R.id.tvAvailableCredits)
    override val totalLabel: TextView
        get() = requireView().findViewById(R.id.tvPrice)

    override val addToAssetsButton: TextView
        get() = requireView().findViewById(R.id.bContext)

    override val trialNoticeView: TextView
        get() = requireView().findViewById(R.id.bBuyCredit)

    override val paymentMethodField: EditText
        get() = requireView().findViewById(R.id.etPaymentMethod)

    override val paymentMethodLayout: TextInputLayout
        get() = requireView().findViewById(R.id.tilPaymentMethod)

    override val cardWidget: CardMultilineWidget
        get() = requireView().findViewById(R.id.cardInput)

    override val shadowView: View
        get() = requireView().findViewById(R.id.vListShadow)

    /**
     * Every assignment also updates company-asset visibility to match the new context, even when
     * the value is unchanged.
     */
    override var brandKitContext = BrandKitContext.defaultContext
        set(value) {
            field = value
            setShowCompanyAssets(value.isCompany)
        }

    override fun restoreInstanceState(bundle: Bundle?) {
        super.restoreInstanceState(bundle)

        requireView().findViewById<NestedScrollView>(R.id.liftOnScrollView).isNestedScrollingEnabled = false

        // A missing argument (default -1) or an ordinal past the five flows, such as 5, gives null
        // and falls through to the textResId label.
        exportFlow = arguments?.getInt("argExportFlow", -1)?.let { ExportFlow.values().getOrNull(it) }
        exitFlow = arguments?.getBoolean("argExitFlow") == true

        // With an export flow, the skip button offers a watermarked draft instead of its layout
        // label.
        if (exportFlow != null) {
            requireView().findViewById<Button>(R.id.bOrder).setText(
                when (exportFlow!!) {
                    ExportFlow.SHARE -> R.string.buy_and_share
                    ExportFlow.DOWNLOAD -> R.string.buy_and_download
                    ExportFlow.CONVERT -> R.string.buy_and_convert
                    ExportFlow.PRINT -> R.string.buy_and_print
                    ExportFlow.SCHEDULE -> R.string.buy_and_schedule
                }
            )

            requireView().findViewById<Button>(R.id.bSkip).setText(R.string.download_watermarked_draft)
        } else if (textResId() != 0L) {
            requireView().findViewById<Button>(R.id.bOrder).setText(textResId().toInt())
        }

        // Skip always returns home, whatever the flow.
        requireView().findViewById<Button>(R.id.bSkip).setOnClickListener { goToHome() }
    }

    override fun getLayoutRes(position: Int) = R.layout.item_licenseable_media

    override fun onLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitItem>>,
        assets: List<BrandKitItem>,
        joParams: JSONObject,
        hidePicker: Boolean
    ) {
        // Read before the asset list is reset or extended, and handed to the success event.
        val selectedItems = payingItems
        activity?.let { a ->
            Event("cmdOnLicensedPing", a.hashCode()).post()

            // Quiet mode adds the new and current assets to the brand kit without touching the
            // list; otherwise the list is reset, extended, and shows processing only while paying.
            if (hidePicker)
                a.addAssetsToBrandKitQuietly(assets + this.assets)
            else {
                resetAssets()
                this.assets = this.assets + assets

                if (isPaying) showProcessing()
            }

            // The fold starts at true and skips every later license once a ping yields false or
            // null. For example, with three licenses where the second ping returns false, the
            // third is never pinged and the failure event fires.
            a.doAsyncLogged {
                // Ping the first asset of each license, falling back to its thumbnail URL if that ping fails
                assetsByLicenseId.values.asSequence().map { it.first() }
                    .fold<_, Boolean?>(true) { acc, it ->
                        if (acc != true) return@fold acc

                        var result: Boolean? = acc
                        // weakRef.get() may be null and is passed on as is.
                        val summary = it.getSummary(weakRef.get())

                        if (summary?.isNotEmpty() == true)
                            // Pinging continues only while the activity is neither finishing nor
                            // destroyed.
                            result = pingForLinkThatIsGeneratingOnce(summary) { act, _ -> !act.isFinishing && !act.isDestroyed }

                        // The thumbnail is tried only after a false result. A null result skips it
                        // and ends with neither event posted.
                        if (result == false && it.thumbUrl.isNotEmpty())
                            result = pingForLinkThatIsGeneratingOnce(it.thumbUrl) { act, _ -> !act.isFinishing && !act.isDestroyed }

                        result
                    }.let { success ->
                        if (success == true)
                            // The flow name is empty when no export flow was given.
                            uiThread { act ->
                                Event("cmdOnLicensed", exportFlow?.name ?: "", act.hashCode(), data = selectedItems, extra = assetsByLicenseId, flag = exitFlow).post()
                            }
                        else if (success == false)
                            uiThread { act ->
                                Event("cmdOnLicensedFail", act.hashCode()).post()
                            }
                    }
            }
        }

        // Posted at once, before the background pings finish and even when there is no activity.
        if (hidePicker)
            Event("cmdHidePullOutPicker").post()
    }

    override fun createDefaultViewHolder(view: View, position: Int): RecyclerViewHolder<MarketplaceItem> =
        LicensePayment.ViewHolder(this, view)

    /**
     * Opens the image viewer on the clicked item serialized to JSON, and does nothing without a
     * toolbar activity.
     */
    override fun onItemClick(v: View, position: Int) {
        toolbarActivity?.let {
            val fragment = DialogScreen.IMAGE_VIEWER.create()
            fragment.withArgs("argLicenseable" to items[position].toJsonString())
            it.showDialog(fragment)
        }
    }
}
