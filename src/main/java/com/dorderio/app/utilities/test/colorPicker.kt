package com.dorderio.app.utilities.test

object colorPicker {
    object button : TestKey() {
        object addToBrandKit : TestKey()
        object addToCompanyAssets : TestKey()
        object clearHex : TestKey()
        object colorWheel : TestKey()
        object copy : TestKey()
        object done : TestKey()
        object hsv : TestKey()
        object moreOptions : TestKey()
        object noColor : TestKey()
        object remove : TestKey()
        object rgb : TestKey()
    }
    object colorList {
        object inDesign : TestKey()
        object more : TestKey()
        object recent : TestKey()
    }
    object slider {
        object hue : TestKey()
        object satVal : TestKey()
    }
    object textField {
        object hex : TestKey()
        object hsvHue : TestKey()
        object hsvSat : TestKey()
        object hsvVal : TestKey()
        object rgbBlue : TestKey()
        object rgbGreen : TestKey()
        object rgbRed : TestKey()
    }
}
