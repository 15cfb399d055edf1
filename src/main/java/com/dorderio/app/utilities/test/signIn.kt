package com.dorderio.app.utilities.test

object signIn {
    object button {
        object forgotPassword : TestKey()
        object resetPassword : TestKey()
        object signIn : TestKey()
    }
    object emailAlreadyExists {
        object button {
            object forgotPassword : TestKey()
            object login : TestKey()
        }
    }
    object textField {
        object email : TestKey()
        object password : TestKey()
    }
}
