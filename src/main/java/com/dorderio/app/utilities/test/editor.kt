package com.dorderio.app.utilities.test

object editor {
    object button {
        object addVideoPart : TestKey()
        object closePicker : TestKey()
        object discard : TestKey()
        object download : TestKey()
        object exit : TestKey()
        object expandCollapse : TestKey()
        object export : TestKey()
        object help : TestKey()
        object options : TestKey()
        object redo : TestKey()
        object restore : TestKey()
        object save : TestKey()
        object undo : TestKey()
    }
    object tabBar {
        object animations : TestKey()
        object elements : TestKey()
        object images : TestKey()
        object layers : TestKey()
        object pages : TestKey()
        object text : TestKey()
        object videos : TestKey()
    }
    object toolMenu : TestKey() {
        object addNew : TestKey()
        object scrollEnd : TestKey()
        object scrollStart : TestKey()
    }
    object videoPartList : TestKey()
}
