package com.dorderio.app.utilities.test

object discoverImages {
    object button {
        object illustrations : TestKey()
        object photos : TestKey()
        object vectors : TestKey()
    }
}
