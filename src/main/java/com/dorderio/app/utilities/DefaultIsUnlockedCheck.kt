/*
 * Reports unlocked only outside the company flow and with full access.
 */
package com.dorderio.app.utilities

object DefaultIsUnlockedCheck : () -> Boolean {
    override fun invoke() = !isCompanyFlow && isFullAccess
}
