package com.dorderio.app.utilities.test

object mainNavigationHeader {
    object button {
        object company : TestKey()
        object credits : TestKey()
        object hamburger : TestKey()
        object helpCenter : TestKey()
        object notifications : TestKey()
        object privacy : TestKey()
        object profile : TestKey()
        object rateApp : TestKey()
        object reportIssue : TestKey()
        object requestFeature : TestKey()
        object search : TestKey()
        object settings : TestKey()
        object team : TestKey()
        object terms : TestKey()
    }
    object textField {
        object search : TestKey()
    }
}
