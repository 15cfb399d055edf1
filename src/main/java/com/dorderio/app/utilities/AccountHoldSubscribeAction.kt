/*
 * Dialog button action that opens subscription management for the stored product through the
 * stored context, ignoring the dialog.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface

internal class AccountHoldSubscribeAction(
    private val context: Context,
    private val product: String
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        context.manageSubscription(product)
    }
}
