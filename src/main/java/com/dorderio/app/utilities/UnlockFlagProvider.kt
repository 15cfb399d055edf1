/*
 * Picks the unlock flag: products containing ".pro." check isProPlus, and all others check
 * isFullAccess.
 */
package com.dorderio.app.utilities

internal class UnlockFlagProvider(private val product: String) : () -> Boolean {
    override fun invoke() = if (product.contains(".pro.")) isProPlus else isFullAccess
}
