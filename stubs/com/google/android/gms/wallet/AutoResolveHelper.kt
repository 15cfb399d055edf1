// Stand-in for Google Pay's AutoResolveHelper (com.google.android.gms.wallet), not the library:
// hands a payment task's outcome to the activity's onActivityResult under the request code.
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

object AutoResolveHelper {
    const val RESULT_ERROR = 1

    private const val EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status"

    /** RESULT_OK with the payment data, or RESULT_ERROR with the failure's status. */
    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { done ->
            val data = Intent()
            val resultCode = if (done.isSuccessful) {
                data.putExtra(PaymentData.EXTRA, done.result.toJson())
                Activity.RESULT_OK
            } else {
                val status = (done.exception as? ApiException)?.status ?: Status(CommonStatusCodes.INTERNAL_ERROR, done.exception?.message)
                data.putExtra(EXTRA_STATUS, status)
                RESULT_ERROR
            }
            // onActivityResult is protected; the override of the activity in hand gets the result.
            Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }
                .invoke(activity, requestCode, resultCode, data)
        }
    }

    @JvmStatic
    fun getStatusFromIntent(data: Intent?): Status? = data?.getParcelableExtra(EXTRA_STATUS)
}
