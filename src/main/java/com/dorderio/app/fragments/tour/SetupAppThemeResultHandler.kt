/*
 * Ignores the network result, passes 8 to the theme dialog's setProgress and always returns true.
 */
package com.dorderio.app.fragments.tour

import app.network.NetworkResult

class SetupAppThemeResultHandler(private val dialog: SetupAppThemeDialog) : (NetworkResult<*>) -> Boolean {
    override fun invoke(ignore: NetworkResult<*>): Boolean {
        dialog.setProgress(8)
        return true
    }
}
