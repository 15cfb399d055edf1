/*
 * Dialog click that sends purchase feedback tagged as a subscription conflict, with the helper's
 * current response code and validation response.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.android.billingclient.api.Purchase

internal class ContactSupportClick(private val iab: SubscriptionIab, private val purchase: Purchase?) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        // A null purchase returns early, so nothing is sent.
        iab.sendPurchaseFeedback(purchase ?: return, "subscription_conflict", iab.responseCode, iab.validationResponse)
    }
}
