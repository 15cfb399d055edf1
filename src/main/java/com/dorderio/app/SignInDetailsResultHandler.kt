/*
 * Marks details as loaded and notifies SignIn. Before that, it stores the result's status in the
 * shared errorStatus, which overwrites any value the company handler already set.
 */
package com.dorderio.app

import app.network.NetworkResult
import kotlin.jvm.internal.Ref

internal class SignInDetailsResultHandler(
    private val errorStatus: Ref.ObjectRef<Int?>,
    private val detailsLoaded: Ref.BooleanRef,
    private val companyLoaded: Ref.BooleanRef,
    private val signIn: SignIn,
    private val companyId: Int
) : (NetworkResult<*>) -> Unit {

    override fun invoke(result: NetworkResult<*>) {
        errorStatus.element = result.status
        detailsLoaded.element = true
        signIn.onMemberProfileFetched(detailsLoaded, companyLoaded, errorStatus, companyId)
    }
}
