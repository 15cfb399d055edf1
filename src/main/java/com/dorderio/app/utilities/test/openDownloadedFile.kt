package com.dorderio.app.utilities.test

object openDownloadedFile {
    object button : TestKey()
}
