/*
 * Clears the shared processing flag when the dialog is dismissed, and cancels the network call if
 * there is one.
 */
package app.ui2

import android.content.DialogInterface
import com.dorderio.dynamic.VideoAssemblyService
import kotlin.jvm.internal.Ref
import okhttp3.Call

class CancelCallOnDismissListener(
    val heavyProcessing: Ref.BooleanRef,
    val call: Call?
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        // This is a shared Ref, so whoever created this listener sees false.
        heavyProcessing.element = false

        if (call != null)
            call.cancel()
        else
            VideoAssemblyService // only touches the service's companion object
    }
}
