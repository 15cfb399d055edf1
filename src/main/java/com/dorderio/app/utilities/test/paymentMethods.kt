package com.dorderio.app.utilities.test

object paymentMethods {
    object button {
        object payByCreditCard : TestKey()
    }
}
