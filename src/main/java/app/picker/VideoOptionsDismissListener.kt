/*
 * Resets the spinner to the project's assembled file extension when the dialog closes without
 * confirmation, so an unconfirmed pick is undone.
 */
package app.picker

import android.content.DialogInterface
import android.widget.AdapterView
import com.dorderio.app.widget.VideoOptions
import kotlin.jvm.internal.Ref

class VideoOptionsDismissListener(val confirmed: Ref.BooleanRef, val spinner: AdapterView<*>?,
                                  val extensions: List<String?>, val options: VideoOptions) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // confirmed is a shared mutable box, so whoever holds it can mark confirmation before
        // dismissal.
        if (!confirmed.element)
            if (spinner != null)
                spinner.setSelection(extensions.indexOf(options.project.assembledFileExtension!!))
    }
}
