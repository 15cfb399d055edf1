/*
 * A reusable callback that reapplies whitelabel styling to an EditText, forcing complex layout.
 */
package com.dorderio.core.util

import android.widget.EditText

object ApplyWhitelabelOnLaidOut : (EditText) -> Unit {
    override fun invoke(etc: EditText) {
        etc.applyWhitelabel(forceComplexLayout = true)
    }
}
