package com.dorderio.app.utilities.test

object feedback {
    object button {
        object contact : TestKey()
        object screenshot : TestKey()
        object submit : TestKey()
    }
    object checkBox {
        object claimAsOwnerOrRepresentative : TestKey()
        object includeScreenshot : TestKey()
        object projectConsent : TestKey()
    }
    object dropDown {
        object countryClaimedIssue : TestKey()
        object typeOfIssue : TestKey()
    }
    object featureList : TestKey()
    object textField {
        object claimNotes : TestKey()
        object comment : TestKey()
        object email : TestKey()
    }
}
