/*
 * Stores each checkbox state into the shared flag that the OK handler reads later.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

private class SvgTermsCheckedListener(val acceptedSvgTerms: Ref.BooleanRef) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        acceptedSvgTerms.element = it
    }
}
