package com.dorderio.app.utilities.test

object upgrade {
    object button {
        object learnMore : TestKey()
        object retry : TestKey()
        object seePricing : TestKey()
        object skip : TestKey()
        object upgrade : TestKey()
        object upgradeMonthly : TestKey()
        object upgradeYearly : TestKey()
    }
    object dropDown {
        object paymentMethod : TestKey()
    }
}
