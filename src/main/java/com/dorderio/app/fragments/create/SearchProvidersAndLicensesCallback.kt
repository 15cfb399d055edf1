/*
 * Records the result of the company lookup in a multi-step load: a null company sets the shared
 * error flag, the company step is marked loaded, and all shared flags plus the final callback are
 * passed to SearchOptionsDefaults.flushPendingCallbacks.
 */
package com.dorderio.app.fragments.create

import kotlin.jvm.internal.Ref
import app.model.Company
import app.network.NetworkResult

internal class SearchProvidersAndLicensesCallback(
    private val error: Ref.BooleanRef,
    private val companyLoaded: Ref.BooleanRef,
    private val userLicensesLoaded: Ref.BooleanRef,
    private val companyLicensesLoaded: Ref.BooleanRef,
    private val callback: (Boolean) -> Unit
) : (Company?, NetworkResult<*>) -> Unit {
    override fun invoke(company: Company?, r: NetworkResult<*>) {
        if (company == null)
            error.element = true

        // Set even when the company is null, because the failure is carried by the error flag
        // instead.
        companyLoaded.element = true
        SearchOptionsDefaults.flushPendingCallbacks(
            userLicensesLoaded, companyLicensesLoaded, companyLoaded, callback, error
        )
    }
}
