package com.dorderio.app.utilities.test

/** A key whose item part fills a format slot after [baseKey]. */
open class PlaceholderTestKey : TestKey() {
    protected val baseKey: String
        get() = "$key."

    fun key(format: String, vararg args: Any?): String = String.format(format, *args)
}
