/*
 * On dialog dismissal, clears the shared heavyProcessing flag and cancels the pending OkHttp call
 * when one exists.
 */
package app.listeners2

import android.content.DialogInterface
import com.dorderio.dynamic.VideoAssemblyService
import kotlin.jvm.internal.Ref
import okhttp3.Call

class CancelCallOnDismissListener(
    val heavyProcessing: Ref.BooleanRef,
    val call: Call?
) : DialogInterface.OnDismissListener
{
    override fun onDismiss(dialog: DialogInterface?) {
        heavyProcessing.element = false
        call?.cancel() ?: VideoAssemblyService
    }
}
