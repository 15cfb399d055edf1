package com.dorderio.app.utilities.test

object cardPayment {
    object button {
        object applyDiscountCode : TestKey()
        object help : TestKey()
        object payByCreditCard : TestKey()
    }
    object textField {
        object cardNumber : TestKey()
        object cvc : TestKey()
        object discountCode : TestKey()
        object expiration : TestKey()
    }
}
