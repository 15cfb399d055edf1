package com.dorderio.app.utilities.test

object register {
    object button {
        object register : TestKey()
        object registerAccount : TestKey()
        object signInFacebook : TestKey()
        object signInGoogle : TestKey()
    }
    object checkBox {
        object emailNotifications : TestKey()
        object privacy : TestKey()
        object terms : TestKey()
    }
    object textField {
        object country : TestKey()
        object email : TestKey()
        object language : TestKey()
        object name : TestKey()
        object password : TestKey()
    }
}
