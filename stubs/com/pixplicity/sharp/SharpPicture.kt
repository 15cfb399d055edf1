// Replacement for the Sharp library's parsed picture (com.pixplicity.sharp), not the library
// itself: the members that this app calls.
package com.pixplicity.sharp

import android.graphics.Picture

class SharpPicture(val picture: Picture)
