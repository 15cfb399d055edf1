// Stand-in for Google Pay (com.google.android.gms.wallet, play-services-wallet), a payment
// service that is not available here; not the library itself. Its client answers that the user
// is not ready to pay, and any payment request fails.
package com.google.android.gms.wallet

import android.app.Activity

object Wallet {
    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION

            fun setEnvironment(environment: Int) = apply { this.environment = environment }

            fun build() = WalletOptions(environment)
        }
    }

    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient()
}
