package com.dorderio.app.utilities.test

object imagePicker {
    object button {
        object backgrounds : TestKey()
        object brandKit : TestKey()
        object clearSearch : TestKey()
        object companyAssets : TestKey()
        object dropBox : TestKey()
        object facebook : TestKey()
        object facebookAlbum : TestKey()
        object facebookTagged : TestKey()
        object gallery : TestKey()
        object gif : TestKey()
        object googleDrive : TestKey()
        object googlePhotos : TestKey()
        object more : TestKey()
        object oneDrive : TestKey()
        object pickFromGallery : TestKey()
        object previouslyUploaded : TestKey()
        object searchSettings : TestKey()
        object signInToFacebook : TestKey()
        object signInToInstagram : TestKey()
        object stock : TestKey()
        object svg : TestKey()
        object takeAPhoto : TestKey()
        object useLinkFromClipboard : TestKey()
    }
    object dropDown {
        object backgroundCategory : TestKey()
    }
    object facebookSourceList : TestKey()
    object imageList : TestKey() {
        object backgrounds : TestKey()
        object facebook : TestKey()
        object instagram : TestKey()
        object previouslyUploaded : TestKey()
        object royaltyFree : TestKey()
    }
    object textField {
        object search : TestKey()
        object searchFacebook : TestKey()
    }
}
