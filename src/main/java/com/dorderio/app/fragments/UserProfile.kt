package com.dorderio.app.fragments

import android.widget.TextView
import com.dorderio.core.fragment.ScreenFragment

/** A screen showing a user's profile: whose, in which fragment, and the view for the profile's title line. */
interface UserProfile {
    val profileFragment: ScreenFragment

    val titleView: TextView?

    fun getUserId(): String
}
