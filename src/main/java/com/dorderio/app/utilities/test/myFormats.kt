package com.dorderio.app.utilities.test

object myFormats {
    object button {
        object create : TestKey()
    }
    object cell : TestKey() {
        object button {
            object expandCollapse : TestKey() {
                object custom : TestKey()
            }
            object remove : TestKey() {
                object custom : TestKey()
            }
        }
        object checkBox : TestKey() {
            object custom : TestKey()
        }
        object custom : TestKey()
    }
    object dropDown {
        object selectCommonPaperSize : TestKey()
        object unit : TestKey()
    }
    object textField {
        object height : TestKey()
        object name : TestKey()
        object width : TestKey()
    }
}
