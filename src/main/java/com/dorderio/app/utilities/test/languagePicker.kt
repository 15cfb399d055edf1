package com.dorderio.app.utilities.test

object languagePicker {
    object button : TestKey() {
        object close : TestKey()
    }
    object textField {
        object search : TestKey()
    }
}
