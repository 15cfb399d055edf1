package com.dorderio.app.utilities.test

object rateApp {
    object button {
        object close : TestKey()
        object rate1 : TestKey()
        object rate2 : TestKey()
        object rate3 : TestKey()
        object rate4 : TestKey()
        object rate5 : TestKey()
    }
    object suggestionList : TestKey()
}
