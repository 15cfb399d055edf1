package com.dorderio.app.utilities.test

object shareYourLove {
    object button {
        object followOnTwitter : TestKey()
        object inviteFriendViaOtherApp : TestKey()
        object inviteFriendsByEmail : TestKey()
        object likeOnFacebook : TestKey()
        object likeOnInstagram : TestKey()
        object postOnTwitter : TestKey()
        object shareOnFacebook : TestKey()
        object upgrade : TestKey()
    }
}
