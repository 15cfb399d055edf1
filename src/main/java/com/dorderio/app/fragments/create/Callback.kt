package com.dorderio.app.fragments.create

import com.facebook.GraphRequest

/** Takes the reply of the "me/albums" request of [picker]: GraphResponseHandler's album kind. */
internal class Callback(picker: FacebookAlbumPicker) : GraphRequest.Callback by GraphResponseHandler(picker, 0)
