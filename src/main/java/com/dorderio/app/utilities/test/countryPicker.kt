package com.dorderio.app.utilities.test

object countryPicker {
    object button : TestKey() {
        object close : TestKey()
    }
    object textField {
        object search : TestKey()
    }
}
