package com.dorderio.app.utilities.test

object editProfile {
    object button {
        object chooseProfilePicture : TestKey()
    }
    object textField {
        object aboutYou : TestKey()
        object country : TestKey()
        object email : TestKey()
        object firstName : TestKey()
        object language : TestKey()
        object lastName : TestKey()
        object password : TestKey()
    }
}
