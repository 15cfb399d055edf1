/*
 * Copies every boolean it is invoked with into the shared accepted flag.
 */
package com.dorderio.app.utilities

import kotlin.jvm.internal.Ref

internal class AcceptedChangeCallback(
    private val accepted: Ref.BooleanRef
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        accepted.element = b
    }
}
