/*
 * Callback for the company half of a two-part member profile load. It shares Ref cells with the
 * details handlers and reports each completion to signIn.onMemberProfileFetched.
 */
package com.dorderio.app

import app.model.Company
import app.network.NetworkResult
import kotlin.jvm.internal.Ref

internal class SignInCompanyResultHandler(
    private val errorStatus: Ref.ObjectRef<Int?>,
    private val companyLoaded: Ref.BooleanRef,
    private val detailsLoaded: Ref.BooleanRef,
    private val signIn: SignIn,
    private val companyId: Int
) : (Company?, NetworkResult<*>?) -> Unit {

    override fun invoke(company: Company?, result: NetworkResult<*>?) {
        // A null company records the result's status, or 999 when no result came. A non-null
        // company leaves errorStatus untouched.
        if (company == null)
            errorStatus.element = if (result != null) result.status else 999

        companyLoaded.element = true
        signIn.onMemberProfileFetched(detailsLoaded, companyLoaded, errorStatus, companyId)
    }
}
