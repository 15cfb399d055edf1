// Stand-in for Google Pay's payment result (com.google.android.gms.wallet), not the library: the
// JSON of a payment, carried in the result intent that AutoResolveHelper delivers.
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData(private val json: String) {
    fun toJson() = json

    companion object {
        internal const val EXTRA = "com.google.android.gms.wallet.PaymentData"

        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = intent.getStringExtra(EXTRA)?.let { PaymentData(it) }
    }
}
