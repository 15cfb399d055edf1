package com.dorderio.app.utilities.test

object createPicker {
    object button {
        object addFolder : TestKey()
        object addPdf : TestKey()
        object convert : TestKey()
        object print : TestKey()
        object social : TestKey()
        object video : TestKey()
    }
}
