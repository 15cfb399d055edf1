package com.dorderio.app.utilities.test

object googleFontPicker {
    object button {
        object back : TestKey()
        object close : TestKey()
        object expand : TestKey()
        object language : TestKey()
        object use : TestKey()
    }
    object textField {
        object search : TestKey()
    }
}
