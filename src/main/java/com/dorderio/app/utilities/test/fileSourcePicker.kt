package com.dorderio.app.utilities.test

object fileSourcePicker {
    object button {
        object documents : TestKey()
        object dropBox : TestKey()
        object googleDrive : TestKey()
        object oneDrive : TestKey()
    }
}
