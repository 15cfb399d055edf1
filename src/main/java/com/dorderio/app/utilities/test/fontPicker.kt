package com.dorderio.app.utilities.test

object fontPicker {
    object button {
        object addGoogleFont : TestKey()
        object addNew : TestKey()
        object brandKit : TestKey()
        object companyAssets : TestKey()
        object expand : TestKey()
        object expandBrandKit : TestKey()
        object language : TestKey()
        object stock : TestKey()
        object uploadFont : TestKey()
        object use : TestKey()
        object useBrandKit : TestKey()
    }
    object cell {
        object button {
            object expand : TestKey()
        }
    }
    object fontList : TestKey()
    object slider {
        object textSize : TestKey()
    }
    object textField {
        object search : TestKey()
        object textSize : TestKey()
    }
}
