/*
 * Opens the upgrade prompt on the given activity, labelled "Convert bigger files".
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.utilities.showUpgradePrompt

internal object SetStatusConvertBigger : (Activity) -> Unit {
    override fun invoke(p1: Activity) {
        p1.showUpgradePrompt("Convert bigger files")
    }
}
