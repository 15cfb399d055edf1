package com.dorderio.app

import android.os.Looper
import android.view.View
import com.dorderio.invitations.R
import com.facebook.FacebookActivity
import com.facebook.internal.CallbackManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** B4 sign in with Google, B5 sign in with Facebook: the landing buttons hand over to the providers. */
@RunWith(AppTestRunner::class)
class LandingActivitySignInTest {
    @get:Rule
    val backend = Backend()



    private fun clickOnLanding(id: Int): LandingActivity {
        val activity = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        activity.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun googleButtonAsksForGooglePlayServicesWhereTheyAreMissing() {
        clickOnLanding(R.id.bLoginGoogle)
        // Google's account chooser runs in Play services, which this device lacks: Google's own
        // dialog offers to get them.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun facebookButtonOpensFacebookLogin() {
        val activity = clickOnLanding(R.id.bLoginFacebook)
        val started = shadowOf(activity).nextStartedActivityForResult

        assertEquals(FacebookActivity::class.java.name, started.intent.component?.className)
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), started.requestCode)
    }
}
