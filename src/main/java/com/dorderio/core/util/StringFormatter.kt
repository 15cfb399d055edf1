package com.dorderio.core.util

import android.content.SharedPreferences
import app.display.ResourceHelper

/** Maps and texts for analytics and preferences. */
object StringFormatter {
    @JvmStatic fun entry(key: String, value: Any?): Map<String, Any?> = mapOf(key to value)
    @JvmStatic fun singletonMap(key: String, value: Any?): Map<String, Any?> = mapOf(key to value)
    @JvmStatic fun mapOf(key: String, value: Any?): Map<String, Any?> = kotlin.collections.mapOf(key to value)
    @JvmStatic fun paramsOf(key: String, value: Any?): Map<String, Any?> = kotlin.collections.mapOf(key to value)
    @JvmStatic fun format(id: Int, vararg formatArgs: Any?) = ResourceHelper.getString(id, *formatArgs)

    /** True when the preferences hold a value under [prefix] followed by [key]. */
    @JvmStatic fun containsPref(prefix: String, key: String?, prefs: SharedPreferences) = prefs.contains(prefix + key)
}

/** A stable key made from this name: lower case, with every run of other characters turned into one '_' ("TEXT Box" -> "text_box"). */
fun String.toKey(): String = trim().lowercase(java.util.Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_')
