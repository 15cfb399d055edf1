/*
 * Activity callback that reopens the stored activity class for a result, passing the iab's reason
 * as "argReason" and the product as "item".
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import com.dorderio.core.activity.ToolbarActivity

class UpgradeLaunchAction(
    private val activityClass: Class<out ToolbarActivity>?,
    private val iab: SubscriptionIab,
    private val product: String
) : Function1<Activity, Unit>
{
    override fun invoke(activity: Activity) {
        // Nothing is launched when isVideoOrPaid is true.
        if (!isVideoOrPaid) {
            // The request code is 6002 when the reason contains "brand kit" in any case, e.g.
            // "Brand Kit colors", and 1122 otherwise.
            activity.startActivityForResult(
                Intent(activity, activityClass).putExtra("argReason", iab.reason).putExtra("item", product),
                if (iab.reason.contains("brand kit", ignoreCase = true)) 6002 else 1122
            )
        }
    }
}
