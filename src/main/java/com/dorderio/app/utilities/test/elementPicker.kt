package com.dorderio.app.utilities.test

object elementPicker {
    object button {
        object brandKit : TestKey()
        object clearSearch : TestKey()
        object clearSearchStickers : TestKey()
        object companyAssets : TestKey()
        object dropBox : TestKey()
        object gallery : TestKey()
        object googleDrive : TestKey()
        object more : TestKey()
        object oneDrive : TestKey()
        object pickFromGallery : TestKey()
        object searchSettings : TestKey()
        object shape : TestKey()
        object sticker : TestKey()
        object svg : TestKey()
        object useLinkFromClipboard : TestKey()
    }
    object dropDown {
        object shapeCategory : TestKey()
        object stickerCategory : TestKey()
    }
    object shapeList : TestKey()
    object stickerList : TestKey()
    object textField {
        object search : TestKey()
        object searchStickers : TestKey()
    }
}
