package com.dorderio.app.utilities.test

object videoSourcePicker {
    object button {
        object addVideo : TestKey()
        object startFromBlank : TestKey()
        object startFromImageOrGif : TestKey()
        object startFromVideo : TestKey()
    }
}
