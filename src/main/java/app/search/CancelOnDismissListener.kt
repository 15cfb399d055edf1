/*
 * On dialog dismissal, clears the shared heavy-processing flag so its holder sees the work as
 * stopped, then cancels the pending call if one was given.
 */
package app.search

import android.content.DialogInterface
import com.dorderio.dynamic.VideoAssemblyService
import kotlin.jvm.internal.Ref
import okhttp3.Call

class CancelOnDismissListener(val heavyProcessing: Ref.BooleanRef, private val call: Call?) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        heavyProcessing.element = false
        // Cancel the pending call, if any
        call?.cancel() ?: VideoAssemblyService
    }
}
