/*
 * Dialog button callback that sets the shared autofixing flag and then asks the activity to
 * auto-fix the listed unsupported pages.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class OrderPrintNotSupportedAutoFixAction(
    private val autofixing: Ref.BooleanRef,
    private val activity: OrderPrintActivity,
    private val unsupportedSelectedPages: List<Int>
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        // The flag is set before the fix starts, so holders of the same Ref see true during it.
        autofixing.element = true
        activity.autoFixForPrint(unsupportedSelectedPages)
    }
}
