/*
 * Marks the details half of the member profile load as done and notifies
 * signIn.onMemberProfileFetched with the shared flags. Both arguments are ignored, so errorStatus
 * is never changed here.
 */
package com.dorderio.app

import app.network.NetworkResult
import kotlin.jvm.internal.Ref

internal class SignInDetailsMapHandler(
    private val detailsLoaded: Ref.BooleanRef,
    private val companyLoaded: Ref.BooleanRef,
    private val errorStatus: Ref.ObjectRef<Int?>,
    private val signIn: SignIn,
    private val companyId: Int
) : (NetworkResult<*>, Map<*, *>?) -> Unit {

    override fun invoke(result: NetworkResult<*>, details: Map<*, *>?) {
        detailsLoaded.element = true
        signIn.onMemberProfileFetched(detailsLoaded, companyLoaded, errorStatus, companyId)
    }
}
