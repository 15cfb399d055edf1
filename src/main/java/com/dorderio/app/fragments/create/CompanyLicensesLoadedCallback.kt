/*
 * Builds the handler run when company licenses finish loading. It marks that load done and records
 * any failure in shared flags, then hands all flags to flushPendingCallbacks.
 */
package com.dorderio.app.fragments.create

import kotlin.jvm.internal.Ref

/**
 * A failed load only ever sets error and never clears it, so one failure stays recorded even if
 * other loads succeed.
 */
fun CompanyLicensesLoadedCallback(
    error: Ref.BooleanRef,
    companyLicensesLoaded: Ref.BooleanRef,
    userLicensesLoaded: Ref.BooleanRef,
    companyLoaded: Ref.BooleanRef,
    callback: (Boolean) -> Unit
) = { success: Boolean ->
    if (!success)
        error.element = true

    companyLicensesLoaded.element = true

    flushPendingCallbacks(
        userLicensesLoaded,
        companyLicensesLoaded,
        companyLoaded,
        callback,
        error
    )
}
