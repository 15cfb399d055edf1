/*
 * Reads an entry's key as a String. A null or non-String key makes the cast throw.
 */
package com.dorderio.app.fragments.create

val MapEntryKey = { it: Map.Entry<*, *> -> it.key as String }
