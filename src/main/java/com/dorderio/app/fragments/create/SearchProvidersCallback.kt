/*
 * Handles the result of a provider lookup. A null map fails at once; a non-null one runs
 * providersCallback and starts license and company fetches. The fetch callbacks share three done
 * flags and a sticky failure flag, and each completion calls flushPendingCallbacks. That function
 * acts only when all flags are true: it passes the combined result to callback and to every queued
 * pending request, then empties the queue and clears busy under the queue's lock.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.fetchCompany
import com.dorderio.app.utilities.isCompanyFlow

internal class SearchProvidersCallback(
    val providersCallback: () -> Unit,
    val options: SearchOptions,
    val callback: ((Boolean) -> Unit)
) : (Map<*, *>?) -> Unit {

    override fun invoke(p1: Map<*, *>?) {
        if (p1 != null) {
            providersCallback()

            // The start values choose what is awaited: the company fetch in the company flow,
            // otherwise user assets. companyAssetsDone starts true.
            var userAssetsDone = isCompanyFlow
            var companyAssetsDone = true
            var companyDone = !isCompanyFlow
            var failed = false

            // Reports the result once every check is done, then flushes the pending callbacks
            fun flushPendingCallbacks() {
                if (userAssetsDone && companyAssetsDone && companyDone) {
                    callback(!failed)
                    synchronized(SearchOptions.LicenseCheckState.pending) {
                        for (pending in SearchOptions.LicenseCheckState.pending) {
                            // Each pending entry gets onSuccess before its result, even when
                            // failed is true.
                            pending.onSuccess()
                            pending.onResult(!failed)
                        }
                        SearchOptions.LicenseCheckState.pending.clear()
                        SearchOptions.LicenseCheckState.busy = false
                    }
                }
            }

            BrandKitContext.USER_ASSETS.fetchLicenses(options.activity) { success ->
                if (!success) failed = true
                userAssetsDone = true
                flushPendingCallbacks()
            }

            if (!companyAssetsDone) {
                BrandKitContext.COMPANY_ASSETS.fetchLicenses(options.activity) { success ->
                    if (!success) failed = true
                    companyAssetsDone = true
                    flushPendingCallbacks()
                }
            }

            if (!companyDone) {
                val activity = options.activity
                fetchCompany(activity, activeCompanyId) { success ->
                    if (!success) failed = true
                    companyDone = true
                    flushPendingCallbacks()
                }
            }
        } else {
            callback(false)
            // Flush the pending callbacks with failure
            synchronized(SearchOptions.LicenseCheckState.pending) {
                // On this path entries get only onResult(false), not onSuccess.
                for (pending in SearchOptions.LicenseCheckState.pending)
                    pending.onResult(false)

                SearchOptions.LicenseCheckState.pending.clear()
                SearchOptions.LicenseCheckState.busy = false
            }
        }
    }
}
