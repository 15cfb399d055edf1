/*
 * Dialog-dismiss callback that finishes the iab's activity if one is attached, ignoring the dialog
 * passed in.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class UpgradeDismissAction(private val iab: SubscriptionIab) : Function1<DialogInterface, Unit>
{
    override fun invoke(ignore: DialogInterface) {
        iab.activity?.finish()
    }
}
