// Stand-in for Google Pay's constants (com.google.android.gms.wallet), not the library itself.
package com.google.android.gms.wallet

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}
