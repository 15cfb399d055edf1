/*
 * Dismiss handler with two behaviours chosen by kind. Kind 0 resets the shared flag to false and
 * cancels the OkHttp call when one was given. Any other kind treats call as an OrderPrintActivity
 * and finishes it unless the flag is true.
 */
package app.ui

import android.content.DialogInterface
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.dynamic.VideoAssemblyService
import kotlin.jvm.internal.Ref
import okhttp3.Call

class CancelOnDismissListener(val cancelled: Ref.BooleanRef, val call: Any?, val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        when (kind) {
            0 -> {
                cancelled.element = false
                if (call != null) {
                    (call as Call).cancel()
                } else {
                    VideoAssemblyService
                }
            }
            else -> with(call as OrderPrintActivity) {
                if (!cancelled.element)
                    finish()
            }
        }
    }
}
