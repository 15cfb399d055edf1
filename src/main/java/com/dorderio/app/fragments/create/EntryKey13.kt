/*
 * Returns the key of a String-keyed map entry; a non-entry argument throws on the cast.
 */
package com.dorderio.app.fragments.create

internal object EntryKey13 : (Any?) -> String {
    override fun invoke(p1: Any?) = (p1 as Map.Entry<String, *>).key
}
