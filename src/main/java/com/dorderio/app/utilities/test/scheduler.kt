package com.dorderio.app.utilities.test

object scheduler {
    object button {
        object addDayAndHour : TestKey()
        object addSocialAccount : TestKey()
        object applyChanges : TestKey()
        object clearCaption : TestKey()
        object schedulePost : TestKey()
    }
    object cell {
        object delete : TestKey()
    }
    object socialAccountList : TestKey()
    object textField {
        object board : TestKey()
        object caption : TestKey()
        object link : TestKey()
        object text : TestKey()
    }
    object timeList : TestKey()
}
