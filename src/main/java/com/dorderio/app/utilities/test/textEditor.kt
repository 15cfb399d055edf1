package com.dorderio.app.utilities.test

object textEditor {
    object button {
        object close : TestKey()
        object font : TestKey()
    }
    object textField {
        object text : TestKey()
    }
}
