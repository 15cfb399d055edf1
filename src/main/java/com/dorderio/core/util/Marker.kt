package com.dorderio.core.util

/** A named sentinel value. */
open class Marker(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField
        val INSTANCE = Marker("INSTANCE")
    }
}
