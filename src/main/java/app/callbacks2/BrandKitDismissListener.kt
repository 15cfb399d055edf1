/*
 * Calls the callback with the stored brand kit context when the dialog is dismissed, unless the
 * shared reacted flag was set before then.
 */
package app.callbacks2

import android.content.DialogInterface
import com.dorderio.app.fragments.library.BrandKitContext
import kotlin.jvm.internal.Ref

class BrandKitDismissListener(
    private val reacted: Ref.BooleanRef,
    private val callback: ((BrandKitContext) -> Unit),
    private val basedOn: BrandKitContext
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (!reacted.element)
            callback(basedOn)
    }
}
