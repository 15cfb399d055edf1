// Stand-in for Google Pay's readiness request (com.google.android.gms.wallet), not the library.
package com.google.android.gms.wallet

class IsReadyToPayRequest private constructor(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}
