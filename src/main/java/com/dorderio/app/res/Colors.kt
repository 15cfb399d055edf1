package com.dorderio.app.res

import com.dorderio.invitations.R

/** The theme attributes of the app's colours. */
object Colors {
    @JvmField
    val iconActive: Int = R.attr.iconActive
}
