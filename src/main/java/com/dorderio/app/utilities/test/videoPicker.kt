package com.dorderio.app.utilities.test

object videoPicker {
    object button {
        object addFade : TestKey()
        object brandKit : TestKey()
        object clearSearch : TestKey()
        object companyAssets : TestKey()
        object dropBox : TestKey()
        object gallery : TestKey()
        object gif : TestKey()
        object googleDrive : TestKey()
        object googlePhotos : TestKey()
        object more : TestKey()
        object myProjects : TestKey()
        object oneDrive : TestKey()
        object pickFromGallery : TestKey()
        object recordAVideo : TestKey()
        object youTube : TestKey()
    }
    object textField {
        object search : TestKey()
    }
    object videoList {
        object gallery : TestKey()
    }
}
