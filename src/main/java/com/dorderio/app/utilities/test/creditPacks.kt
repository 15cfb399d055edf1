package com.dorderio.app.utilities.test

object creditPacks {
    object button {
        object buy : TestKey()
        object credits10 : TestKey()
        object credits30 : TestKey()
        object credits5 : TestKey()
        object retry : TestKey()
    }
    object dropDown {
        object paymentMethod : TestKey()
    }
}
