package com.dorderio.app.utilities.test

object pageOrder {
    object button {
        object addPage : TestKey()
        object animation : TestKey()
        object appendPage : TestKey()
        object changeTemplate : TestKey()
        object delete : TestKey()
        object duplicate : TestKey()
        object fullscreen : TestKey()
        object resize : TestKey()
    }
    object pageList : TestKey()
}
