package com.dorderio.app.utilities.test

object animations {
    object animationList : TestKey()
    object button {
        object animations : TestKey()
        object duration : TestKey()
        object pages : TestKey()
    }
    object checkBox {
        object applyToAll : TestKey()
    }
    object slider {
        object inOutDuration : TestKey()
        object pageDuration : TestKey()
    }
    object textField {
        object inOutDuration : TestKey()
        object pageDuration : TestKey()
    }
}
