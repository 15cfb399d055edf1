package com.dorderio.app.utilities.test

object myPosts {
    object button {
        object delete : TestKey()
        object schedulePost : TestKey()
        object start : TestKey()
        object startAFreeTrial : TestKey()
    }
    object cell {
        object button {
            object options : TestKey()
        }
    }
    object postList : TestKey()
}
