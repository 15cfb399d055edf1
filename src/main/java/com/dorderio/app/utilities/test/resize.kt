package com.dorderio.app.utilities.test

object resize {
    object button : TestKey() {
        object resize : TestKey()
        object resizeDesign : TestKey()
    }
    object dropDown {
        object unit : TestKey()
    }
    object textField {
        object height : TestKey()
        object width : TestKey()
    }
}
