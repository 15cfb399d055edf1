// Replacement for the Sharp library's parsed picture (com.pixplicity.sharp), not the library
// itself: the members that this app calls.
package com.pixplicity.sharp

import android.graphics.Picture
import android.graphics.drawable.PictureDrawable

class SharpPicture(val picture: Picture) {
    val drawable: PictureDrawable get() = PictureDrawable(picture)
}
