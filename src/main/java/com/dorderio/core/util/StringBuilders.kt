package com.dorderio.core.util

import app.core.logDebug

/** String and hash building steps, as compiled code spells them. */
object StringBuilders {
    @JvmStatic fun create(start: String): StringBuilder = StringBuilder(start)
    @JvmStatic fun newBuilder(start: String): StringBuilder = StringBuilder(start)
    @JvmStatic fun builderOf(start: String): StringBuilder = StringBuilder(start)
    @JvmStatic fun of(start: String): StringBuilder = StringBuilder(start)
    @JvmStatic fun v(start: Char): StringBuilder = StringBuilder().append(start)
    @JvmStatic fun w(start: String?, next: Char): StringBuilder = StringBuilder().append(start).append(next)
    @JvmStatic fun p(start: String, value: Any?) = start + value
    @JvmStatic fun concat(start: String, value: Any?) = start + value
    @JvmStatic fun concat(builder: StringBuilder, value: Any?, end: String): String = builder.append(value).append(end).toString()
    @JvmStatic fun t(builder: StringBuilder, value: Any?, end: Char): String = builder.append(value).append(end).toString()
    @JvmStatic fun finishFloat(builder: StringBuilder, value: Float, end: Char): String = builder.append(value).append(end).toString()
    @JvmStatic fun finishBoolean(builder: StringBuilder, value: Boolean, end: Char): String = builder.append(value).append(end).toString()

    /** Ends the text and logs it. */
    @JvmStatic fun E(builder: StringBuilder, end: String?): String = builder.append(end).toString().also { logDebug(it) }

    /** One step of a hash: adds the float's bits and multiplies. */
    @JvmStatic fun a(value: Float, hash: Int, multiplier: Int) = (java.lang.Float.floatToIntBits(value) + hash) * multiplier

    /** One step of a hash: adds the text's hash, 0 for null, and multiplies. */
    @JvmStatic fun f(value: String?, hash: Int, multiplier: Int) = ((value?.hashCode() ?: 0) + hash) * multiplier
}
