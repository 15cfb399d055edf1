// Stand-in for Google Pay's client (com.google.android.gms.wallet), not the library itself:
// Google Pay is not available here, so the user is never ready to pay and no payment is made.
package com.google.android.gms.wallet

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PaymentsClient internal constructor() {
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(false)

    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay is not available")))
}
