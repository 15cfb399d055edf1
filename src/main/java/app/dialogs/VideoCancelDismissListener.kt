/*
 * Dismiss listener that clears the heavy-processing flag, cancels the pending HTTP call if there
 * is one, and finishes the activity.
 */
package app.dialogs

import android.content.DialogInterface
import com.dorderio.app.VideoProjectRedirectActivity
import com.dorderio.dynamic.VideoAssemblyService
import kotlin.jvm.internal.Ref
import okhttp3.Call

class VideoCancelDismissListener(private val heavyProcessing: Ref.BooleanRef, private val call: Call?, private val activity: VideoProjectRedirectActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        heavyProcessing.element = false
        // With a null call nothing is cancelled; the elvis branch only references the
        // VideoAssemblyService object.
        call?.cancel() ?: VideoAssemblyService
        activity.finish()
    }
}
