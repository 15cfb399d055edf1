/*
 * Opens the print ordering screen with the current project and the pending print pages, then
 * clears the pending pages so a request opens the screen only once.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.toJsonString
import org.jetbrains.anko.startActivity

internal class OpenOrderPrintAction(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        // Both values are checked again because this runs after a delay, and either may be null by
        // then.
        if (activity.project != null && activity.printPages != null) {
            activity.startActivity<OrderPrintActivity>(
                    "argProject" to activity.project!!.toJsonString(),
                    "argPrintPages" to activity.printPages!!
            )

            activity.printPages = null
        }
    }
}
