package com.dorderio.app.utilities.test

import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuItemCompat

/**
 * A name that UI tests find a view by: it is set as the view's content description. Without a
 * given key the name is the path of the holder class, such as "projects.button.start".
 */
open class TestKey(key: String? = null) {
    /** The form the Java holders call: bit 1 of [defaults] leaves the key to its default. */
    constructor(key: String?, defaults: Int, @Suppress("UNUSED_PARAMETER") marker: Any?) : this(if (defaults and 1 != 0) null else key)

    val key: String = key ?: javaClass.name.substringAfterLast("test.").replace('$', '.')

    /** The key followed by each argument, for a view that stands once per item. */
    open fun key(vararg args: Any?): String =
        (listOf(key) + args.mapNotNull { (it as? TestKey)?.key ?: it?.toString() }).joinToString(".")

    fun set(target: Any?, vararg args: Any?) {
        val description = key(*args)
        when (target) {
            is View -> target.contentDescription = description
            is MenuItem -> MenuItemCompat.setContentDescription(target, description)
        }
    }
}

/** Clears the key of a recycled view; callable as `view.resetTestKey()` and `resetTestKey(view)`. */
val resetTestKey: View.() -> Unit = { contentDescription = null }
