package com.dorderio.app

import com.dorderio.core.util.appContext

/** What the device the app runs on allows. */
object AppFlags {
    /** A screen at least 600dp wide, which fits more columns. */
    @JvmField
    val wideLayout: Boolean = appContext.resources.configuration.smallestScreenWidthDp >= 600
}
