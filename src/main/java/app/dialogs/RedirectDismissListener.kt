/*
 * Dismiss listener that deletes the temporary file when no selection was made and finishes the
 * activity. The kind value selects the activity type and whether finishing depends on the
 * selection.
 */
package app.dialogs

import android.content.DialogInterface
import com.dorderio.app.FileConversionActivity
import com.dorderio.app.FileHandlerActivity
import com.dorderio.app.PdfRedirectActivity
import com.dorderio.core.util.deleteTempContentFile
import java.io.File
import kotlin.jvm.internal.Ref

class RedirectDismissListener(private val madeSelection: Ref.BooleanRef, private val file: File, private val activity: FileHandlerActivity, private val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        when (kind) {
            // Kind 0 treats the activity as FileConversionActivity and finishes it only when
            // nothing was selected, so after a selection it keeps running.
            0 -> {
                if (!madeSelection.element) {
                    file.deleteTempContentFile(null)

                    (activity as FileConversionActivity).finish()
                }
            }
            else -> {
                // Any other kind keeps the file only after a selection, but below always finishes
                // the activity as a PdfRedirectActivity.
                if (!madeSelection.element)
                    file.deleteTempContentFile(null)

                (activity as PdfRedirectActivity).finish()
            }
        }
    }
}
