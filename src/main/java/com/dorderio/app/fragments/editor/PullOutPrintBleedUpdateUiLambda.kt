/*
 * Given a layout, stores its height in printStep and posts cmdSetPullOutPickerHeight only when
 * that height differs from the stored one, so repeated equal heights post nothing.
 */
package com.dorderio.app.fragments.editor

import android.widget.RelativeLayout
import com.dorderio.app.model.Event

internal class PullOutPrintBleedUpdateUiLambda(private val printBleed: PullOutPrintBleed) : Function1<RelativeLayout, Unit> {
    override fun invoke(layout: RelativeLayout) {
        val h = layout.height

        if (h != printBleed.printStep) {

            printBleed.printStep = h

            Event("cmdSetPullOutPickerHeight", h).post()
        }
    }
}
