package com.dorderio.app.utilities.test

object socialAccounts {
    object button {
        object facebook : TestKey()
        object instagram : TestKey()
        object linkedIn : TestKey()
        object pinterest : TestKey()
        object signIn : TestKey()
        object twitter : TestKey()
    }
    object checkBox {
        object follow : TestKey()
    }
    object socialAccountList : TestKey()
}
