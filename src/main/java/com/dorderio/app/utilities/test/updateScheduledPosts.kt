package com.dorderio.app.utilities.test

object updateScheduledPosts {
    object button {
        object leaveAsIs : TestKey()
        object update : TestKey()
    }
    object cell {
        object button {
            object apply : TestKey()
        }
    }
    object postComparisonList : TestKey()
}
