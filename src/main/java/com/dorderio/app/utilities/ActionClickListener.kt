/*
 * Routes a view click to one of three targets picked by an integer kind: 0 crops on a
 * CropImageActivity, 1 exports a PDF download from an ExportRawPdfDialog, and any other value runs
 * a license payment on a LicensePayment. When selected items need credits, licenses and credit are
 * fetched in parallel and pay runs only once both callbacks have reported, coordinated by local
 * flags that both lambdas capture.
 */
package com.dorderio.app.utilities

import android.view.View
import app.callbacks2.ExportRawPdfDialog
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ExportFlow
import com.dorderio.core.util.setVisibilityOverridable

/**
 * target is cast according to kind, so a kind that does not match the target's class makes onClick
 * throw ClassCastException.
 */
class ActionClickListener(private val target: Any, kind: Int) : View.OnClickListener {

    private val kind = kind

    override fun onClick(v: View?) {
        when (kind) {
            0 -> (target as CropImageActivity).cropImage()
            1 -> (target as ExportRawPdfDialog).exportPdf(ExportFlow.DOWNLOAD)
            else -> {
                val b = this.target as LicensePayment
                // Nothing happens unless the sign-in flow has started.
                if (b.isSignInFlowStarted) {
                    val paymentMethod = b.paymentMethod
                    // Keeps only items with a positive requiredCredits, e.g. credits 0, 2 and 5
                    // keep the last two.
                    val licenses = b.selectedItems.filter { it.requiredCredits > 0 }
                    if (licenses.isNotEmpty()) {
                        b.setPayingState(true)

                        // 0 is View.VISIBLE, so the payment view shows while paying.
                        b.paymentView?.setVisibilityOverridable(0)

                        // Licenses and credit are fetched in parallel, payment starts once both are in
                        var creditFetched = false
                        var licensesFetched = false
                        // Whichever fetch finishes second starts the payment; paymentStarted stops
                        // any later callback from calling pay again.
                        var paymentStarted = false

                        if (!licensesFetched)
                            BrandKitContext.USER_ASSETS.fetchLicenses(b.toolbarActivity, true) {
                                if (!paymentStarted) {
                                    licensesFetched = true
                                    if (creditFetched) {
                                        paymentStarted = true
                                        b.pay(paymentMethod, licenses, false)
                                    }
                                }
                            }

                        b.toolbarActivity?.fetchCredit {
                            if (!paymentStarted) {
                                creditFetched = true
                                if (licensesFetched) {
                                    paymentStarted = true
                                    b.pay(paymentMethod, licenses, false)
                                }
                            }
                        }

                        return
                    }

                    // Reached when no item needs credits; pay runs at once with the empty list and
                    // nothing is fetched.
                    b.pay(paymentMethod, licenses, false)
                }
            }
        }
    }
}
