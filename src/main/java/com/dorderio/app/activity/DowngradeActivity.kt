package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import app.callbacks2.Analytics
import app.core.openUrl
import app.listeners.DowngradeReasonListener
import app.network.NetworkResult
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import org.json.JSONObject

/**
 * Cancels the subscription with a reason (DELETE payment/profiles/me). "argFromInApp" is true when
 * the user chose to downgrade; false when a session check sent the user here, in which case
 * "keep" looks for a Play subscription to manage instead of closing.
 */
class DowngradeActivity : ToolbarActivity() {

    companion object {
        const val DEFAULT_ZERO = 0
    }

    @JvmField
    var fromInApp = false

    /** Held here because the billing helper keeps its callback only weakly. */
    private var inventoryCallback: Any? = null

    private val viewCache = HashMap<Int, View?>()

    override val layoutId: Int
        get() = R.layout.activity_downgrade

    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    override fun onCreateView(savedInstanceState: Bundle?) {
        fromInApp = intent.getBooleanExtra("argFromInApp", false)
        setTitle(R.string.downgrade)

        (findCachedView(R.id.rgReason) as RadioGroup).setOnCheckedChangeListener(DowngradeReasonListener(this))
        findCachedView(R.id.bDowngrade)!!.setOnClickListener(ToolbarClickListener(this, 2))
        findCachedView(R.id.bKeep)!!.setOnClickListener(ClickDispatcher(this, 1))
    }

    /** Handles the answer to the cancellation sent with [reason] and [comments]. */
    fun onDowngraded(reason: String, comments: String): (NetworkResult<JSONObject>) -> Unit = { response ->
        dismissProgress()
        unlockOrientation()

        if (response.status in 200..299) {
            prefs.edit().putBoolean("prefsKeyCancelledInApp", true).apply()
            Analytics.logEvent("Downgrade", mapOf("reason" to reason, "comments" to comments))
            iToastRes(R.string.your_subscription_has_been_cancelled)
            finish()
        } else
            showRequestError(this)
    }

    /** Once billing is connected, a Play subscription is managed in the store; without one the screen closes. */
    fun onBillingConnected(helper: BillingHelper): (BillingResult) -> Unit = { result ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            dismissProgress()
            helper.endConnection()
            showRequestError(this)
        } else
            helper.queryInventory(forceQuery = false, onComplete = { _: BillingResult?, _: List<SkuDetails>?, purchases: List<Purchase>? ->
                dismissProgress()
                helper.endConnection()
                if (!purchases.isNullOrEmpty())
                    openUrl(this, "https://play.google.com/store/account/subscriptions?package=$packageName")
                finish()
            }.also { inventoryCallback = it })
    }
}
