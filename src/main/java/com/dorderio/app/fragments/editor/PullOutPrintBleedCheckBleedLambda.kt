/*
 * Wraps a call to postCheckBleed on the given print-bleed screen as a no-argument function.
 */
package com.dorderio.app.fragments.editor

internal class PullOutPrintBleedCheckBleedLambda(private val printBleed: PullOutPrintBleed) : Function0<Unit> {
    override fun invoke() {
        printBleed.postCheckBleed()
    }
}
