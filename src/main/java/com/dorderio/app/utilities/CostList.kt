package com.dorderio.app.utilities

/** The items of the sequence in a list of their own, so the source may change while it is walked. */
fun <T> Sequence<T>.toCostList(): List<T> = toList()
