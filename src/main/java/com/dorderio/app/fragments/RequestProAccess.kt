package com.dorderio.app.fragments

import android.content.Intent
import androidx.fragment.app.Fragment
import com.dorderio.app.LandingActivity

/** Request code of the sign-in that a screen starts for a signed-out user. */
const val REQUEST_CODE_SIGN_IN = 4120

/** Sends a signed-out user from a screen to sign in: the landing screen, for a result. */
object RequestProAccess {

    fun signIn(fragment: Fragment, requestCode: Int) {
        val context = fragment.context ?: return
        fragment.startActivityForResult(Intent(context, LandingActivity::class.java), requestCode)
    }
}
