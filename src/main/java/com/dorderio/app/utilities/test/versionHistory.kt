package com.dorderio.app.utilities.test

object versionHistory {
    object versionList : TestKey()
}
