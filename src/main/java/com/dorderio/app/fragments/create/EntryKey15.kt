/*
 * Casts its argument to a String-keyed map entry and returns the key; anything else throws.
 */
package com.dorderio.app.fragments.create

internal object EntryKey15 : (Any?) -> String {
    override fun invoke(p1: Any?) = (p1 as Map.Entry<String, *>).key
}
