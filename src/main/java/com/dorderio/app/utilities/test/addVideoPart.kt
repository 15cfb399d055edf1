package com.dorderio.app.utilities.test

object addVideoPart {
    object button {
        object addBlankFrame : TestKey()
        object addFade : TestKey()
        object addImageOrGif : TestKey()
        object addVideo : TestKey()
    }
}
