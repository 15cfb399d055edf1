package app.callbacks2

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/** Runs the optional callback when the dialog is dismissed without having been accepted; [variant] does not change the behaviour. */
class AcceptedDismissListener(
    private val accepted: Ref.BooleanRef,
    private val callback: Any?,
    @Suppress("UNUSED_PARAMETER") variant: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // A callback that is neither null nor a no-argument function fails this cast, but only
        // once the dialog is dismissed.
        @Suppress("UNCHECKED_CAST")
        val onDeclined = callback as (() -> Unit)?
        if (!accepted.element && onDeclined != null)
            onDeclined()
    }
}
