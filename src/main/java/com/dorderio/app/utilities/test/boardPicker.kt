package com.dorderio.app.utilities.test

object boardPicker {
    object boardList : TestKey()
    object button {
        object confirm : TestKey()
    }
    object textField {
        object createNewBoard : TestKey()
        object search : TestKey()
    }
}
