package com.dorderio.app.utilities.test

object layers {
    object button {
        object all : TestKey()
        object close : TestKey()
        object images : TestKey()
        object next : TestKey()
        object other : TestKey()
        object previous : TestKey()
        object redo : TestKey()
        object replace : TestKey()
        object replaceAll : TestKey()
        object seeAll : TestKey()
        object selectAll : TestKey()
        object selectAllResults : TestKey()
        object text : TestKey()
        object undo : TestKey()
    }
    object layerList {
        object all : TestKey()
        object images : TestKey()
        object other : TestKey()
        object text : TestKey()
    }
    object textField {
        object replace : TestKey()
        object search : TestKey()
    }
}
