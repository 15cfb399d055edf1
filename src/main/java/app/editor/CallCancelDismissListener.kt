/*
 * When the dialog is dismissed, clears the shared heavy-processing flag and cancels the OkHttp
 * call passed in, if there is one.
 */
package app.editor

import android.content.DialogInterface
import com.dorderio.dynamic.VideoAssemblyService
import kotlin.jvm.internal.Ref
import okhttp3.Call

class CallCancelDismissListener(private val heavyProcessing: Ref.BooleanRef, private val call: Call?) : DialogInterface.OnDismissListener {
  override fun onDismiss(di: DialogInterface?) {
    heavyProcessing.element = false
    call?.cancel() ?: VideoAssemblyService
  }
}
