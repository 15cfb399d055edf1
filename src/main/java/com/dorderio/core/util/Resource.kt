package com.dorderio.core.util

/** A resource a screen shows; [isLocal] tells whether it ships with the app. */
open class Resource(val isLocal: Boolean)
