package com.dorderio.app.utilities.test

object projectSettings {
    object button {
        object copyProjectLink : TestKey()
        object privacy : TestKey()
        object private_ : TestKey()
        object public_ : TestKey()
        object team : TestKey()
    }
    object switch {
        object public : TestKey()
    }
    object textField {
        object description : TestKey()
        object projectName : TestKey()
    }
}
