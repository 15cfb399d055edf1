package com.dorderio.app.utilities.test

object projectPagePicker {
    object button {
        object confirm : TestKey()
        object selectAll : TestKey()
    }
    object pageList : TestKey()
}
