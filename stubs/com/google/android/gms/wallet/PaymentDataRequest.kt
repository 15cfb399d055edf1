// Stand-in for Google Pay's payment request (com.google.android.gms.wallet), not the library.
package com.google.android.gms.wallet

class PaymentDataRequest private constructor(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}
