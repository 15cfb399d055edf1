package com.dorderio.app.utilities.test

object popup {
    object button {
        object cancel : TestKey()
        object ok : TestKey()
    }
    object textField {
        object input : TestKey()
    }
}
