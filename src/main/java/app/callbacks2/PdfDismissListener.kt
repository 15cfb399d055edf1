package app.callbacks2

import android.content.DialogInterface
import com.dorderio.core.activity.ToolbarActivity
import kotlin.jvm.internal.Ref

/** Dismisses the progress unless the user reacted; [variant] tells apart the dialogs sharing this listener, which all behave alike. */
class PdfDismissListener(
    private val reacted: Ref.BooleanRef,
    private val activity: ToolbarActivity,
    @Suppress("UNUSED_PARAMETER") variant: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // Progress is removed only when the dialog closed without a reaction. Otherwise it is left
        // for the action the user picked.
        if (!reacted.element)
            activity.dismissProgress()
    }
}
