package com.dorderio.app.utilities.test

object create {
    object formats {
        object button : TestKey()
    }
}
