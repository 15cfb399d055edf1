/*
 * Builds the handler run when user licenses finish loading. It marks that load done, records any
 * failure, then calls flushPendingCallbacks.
 */
package com.dorderio.app.fragments.create

import kotlin.jvm.internal.Ref

/**
 * Its parameters list userLicensesLoaded first, unlike the company handler, yet both pass the
 * flags to flushPendingCallbacks in the same order.
 */
fun UserLicensesLoadedCallback(
    error: Ref.BooleanRef,
    userLicensesLoaded: Ref.BooleanRef,
    companyLicensesLoaded: Ref.BooleanRef,
    companyLoaded: Ref.BooleanRef,
    callback: (Boolean) -> Unit
) = { success: Boolean ->
    if (!success)
        error.element = true

    userLicensesLoaded.element = true

    flushPendingCallbacks(
        userLicensesLoaded,
        companyLicensesLoaded,
        companyLoaded,
        callback,
        error
    )
}
