package com.dorderio.core.util

import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.core.logMessage
import app.core.logThrowable

// Logging shorthands of the media providers: the level is an android.util.Log priority.

/** Logs this failure as an error of the app. */
fun Throwable.logAsAppError() = logThrowable(Log.ERROR, this)

/** Logs [t] at [level] (Log.WARN when in doubt). */
fun logAsAppWarning(level: Int, t: Throwable?) = logThrowable(level, t)

fun logAsAppDebug(level: Int, message: String) = logMessage(level, message)

/** "java.io.IOException: disk full" -> "disk full" (the class name without the message when there is none). */
fun Throwable.toStringWithoutClassName(): String = message ?: javaClass.simpleName

/** The intent with its action, data, type, flags and every extra, nested bundles included. */
fun Intent.toStringRecursive(): String = buildString {
    append("Intent { act=").append(action)
    append(" dat=").append(data)
    append(" typ=").append(type)
    append(" flg=0x").append(Integer.toHexString(flags))
    extras?.let { append(" extras=").append(it.toStringRecursive()) }
    clipData?.let { append(" clip=").append(it) }
    append(" }")
}

fun Bundle.toStringRecursive(): String = keySet().joinToString(", ", "{", "}") { key ->
    @Suppress("DEPRECATION")
    val value = get(key)
    "$key=" + when (value) {
        is Bundle -> value.toStringRecursive()
        is Intent -> value.toStringRecursive()
        is Array<*> -> value.contentToString()
        is IntArray -> value.contentToString()
        is LongArray -> value.contentToString()
        else -> value.toString()
    }
}
