package com.dorderio.core.util

/** Marks a class that holds decoded data. */
interface DataHolder
