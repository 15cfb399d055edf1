package com.dorderio.app.utilities.test

object brandKit {
    object button : TestKey() {
        object download : TestKey()
        object edit : TestKey()
        object editName : TestKey()
        object remove : TestKey()
        object removeBackground : TestKey()
        object view : TestKey()
    }
    object cell {
        object button {
            object accept : TestKey()
            object options : TestKey()
        }
        object textField {
            object name : TestKey()
        }
    }
    object colorList : TestKey() {
        object button {
            object add : TestKey()
            object addPalette : TestKey()
            object addToPalette : TestKey()
        }
    }
    object elementList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object fieldList : TestKey() {
        object button : TestKey() {
            object add : TestKey()
        }
    }
    object fontList : TestKey() {
        object button {
            object add : TestKey()
        }
    }
    object imageList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object logoList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object textList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object videoList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
}
