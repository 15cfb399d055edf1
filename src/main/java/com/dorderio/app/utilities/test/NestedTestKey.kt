package com.dorderio.app.utilities.test

/** The key of a list, set with the key of the screen that holds it. */
open class NestedTestKey : TestKey()
