/*
 * Dismiss handler whose payload type depends on kind. Kind 0 logs the editor's background ids when
 * the cancel flag is false. Kind 1 finishes the print activity unless autofixing is still flagged.
 * Any other kind treats the payload as a function and calls it with the activity; this cast is
 * unchecked, so a payload of the wrong type fails only at the call.
 */
package app.ui

import android.app.Activity
import android.content.DialogInterface
import app.core.AppLogger
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.OrderPrintActivity
import kotlin.jvm.internal.Ref

class DismissListener(val payload: Any, val activity: Activity, val kind: Int) : DialogInterface.OnDismissListener {
    @Suppress("UNCHECKED_CAST")
    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            0 -> {
                val cancelled = payload as Ref.BooleanRef
                with(activity as DesignEditorActivity) {
                    if (!cancelled.element) {
                        AppLogger.logInfo("${backgroundIds.joinToString()}: Cancel or wait? Chose wait")
                    }
                }
            }
            1 -> {
                val autofixing = payload as Ref.BooleanRef
                with(activity as OrderPrintActivity) {
                    if (!autofixing.element)
                        finish()
                }
            }
            else -> {
                (payload as (Activity) -> Unit).invoke(activity)
            }
        }
    }
}
