/*
 * Nulls the shared dialog reference when the filter dialog is dismissed, so its holder no longer
 * sees one open.
 */
package app.search

import android.app.Dialog
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class ClearFilterDialogListener(private val filterDialog: Ref.ObjectRef<Dialog?>) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        filterDialog.element = null
    }
}
