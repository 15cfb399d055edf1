package app.util

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearSnapHelper
import app.core.AppLogger
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dorderio.app.utilities.logBillingResult

fun Context.copyToClipboardWithLabelRes(text: String, @StringRes label: Int, @StringRes message: Int, @StringRes errorMessage: Int) =
    AppLogger.copyToClipboardWithLabelRes(this, text, label, message, errorMessage)

/** Pads the view by [padding] on both sides, so the items next to the centred one peek in. */
fun View.setHorizontalPadding(padding: Int) = setPadding(padding, paddingTop, padding, paddingBottom)

/** Snaps a list to the item nearest its centre. */
class RecyclerSnapHelper : LinearSnapHelper()

fun handleBillingResult(result: BillingResult) = logBillingResult(result)

/** Whether [purchase] is in [state], such as 2 for pending. */
fun hasStatus(state: Int, purchase: Purchase): Boolean = purchase.purchaseState == state
