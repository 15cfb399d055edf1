package com.dorderio.app.utilities.test

/** A key that is also the holder of the keys nested in it. */
open class DynamicTestKey : TestKey()
