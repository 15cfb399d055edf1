package com.dorderio.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import app.display.PreferencesKt
import backend.membershipOf
import backend.obj
import backend.str
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.SocialRegisterActivity
import com.dorderio.invitations.R
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.internal.CallbackManagerImpl
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Sign in with Google, sign in with Facebook: the landing buttons hand over to the providers;
 * Google's sign-in and reactivation go on with the account that Google's account chooser (played
 * here) hands back, Facebook's with the token of Facebook's app (set here) and the account as the
 * local Graph API gives it.
 */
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

    /** A user of the backend, a member of company 1, with [fields]. */
    private fun user(vararg fields: Pair<String, Any?>) = synchronized(backend.store) {
        backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "hash" to "h1", "roles" to listOf("ROLE_USER"),
            "details" to emptyList<Any>(), *fields)).also { backend.store.memberships.add(membershipOf(1, it, "member")) }
    }

    /** Google's account chooser answers the landing screen (request 801) with the account [id]. */
    private fun chooseGoogleAccount(id: String): LandingActivity {
        val activity = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val account = GoogleSignInAccount.zab(id, "token-$id", "ann@example.com", "Ann Lee", "Ann", "Lee", null, Long.MAX_VALUE / 1000, "obfuscated-$id", emptySet())
        shadowOf(activity).callOnActivityResult(801, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        return activity
    }

    private fun nextScreen(activity: Activity): String? = waitFor("the next screen") { shadowOf(activity).nextStartedActivity }.component?.className

    private fun signedInToken() = PreferencesKt.getPreferencesByName(null).getString("user_token", null)

    @Test
    fun knownGoogleAccountSignsInAndOpensTheNextScreen() {
        val user = user("google_id" to "g-1")
        val activity = chooseGoogleAccount("g-1")

        assertEquals(UpgradeActivity::class.java.name, nextScreen(activity))
        assertEquals(user.get("id").asLong, backend.store.sessions[signedInToken()])
    }

    @Test
    fun unknownGoogleAccountRegistersOnTheSocialRegisterScreen() {
        val landing = chooseGoogleAccount("g-2")
        val intent = waitFor("the register screen") { shadowOf(landing).nextStartedActivity }
        assertEquals(SocialRegisterActivity::class.java.name, intent.component?.className)

        val register = Robolectric.buildActivity(SocialRegisterActivity::class.java, intent).setup().get()
        waitFor { register.findViewById<View>(R.id.etLanguage)!!.tag != null }
        // Privacy unticked: the account is not created.
        register.findViewById<CompoundButton>(R.id.cbTerms)!!.isChecked = true
        register.findViewById<CompoundButton>(R.id.cbPrivacy)!!.isChecked = false
        register.findViewById<View>(R.id.bRegister)!!.performClick()
        settle()
        assertEquals(register.getString(R.string.terms_must_be_accepted_to_proceed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(register).nextStartedActivity)
        assertNull(backend.store.userByEmail("ann@example.com"))
        listOf(R.id.cbTerms, R.id.cbPrivacy).forEach { register.findViewById<CompoundButton>(it)!!.isChecked = true }
        register.findViewById<View>(R.id.bRegister)!!.performClick()

        assertEquals(UpgradeActivity::class.java.name, nextScreen(register))
        val created = backend.store.userByEmail("ann@example.com")!!
        assertEquals("g-2", created.str("google_id"))
        assertEquals(created.get("id").asLong, backend.store.sessions[signedInToken()])
    }

    @Test
    fun deactivatedGoogleAccountIsReactivatedWhenTheUserAgrees() {
        val user = user("google_id" to "g-3", "deactivated" to true)
        val declined = chooseGoogleAccount("g-3")
        waitFor("the reactivation question") { ShadowDialog.getLatestDialog()?.isShowing }
        assertTrue(clickTextInDialog(declined.getString(R.string.no)))
        settle(200)
        assertNull(shadowOf(declined).nextStartedActivity)
        assertNull(signedInToken())

        val activity = chooseGoogleAccount("g-3")
        waitFor("the reactivation question") { ShadowDialog.getLatestDialog()?.isShowing }
        assertTrue(clickTextInDialog(activity.getString(R.string.yes)))
        assertEquals(UpgradeActivity::class.java.name, nextScreen(activity))
        assertFalse(user.get("deactivated").asBoolean)
        assertEquals(user.get("id").asLong, backend.store.sessions[signedInToken()])
    }

    @Test
    fun facebookAccountOfAKnownUserSignsInAndOpensTheNextScreen() {
        val account = synchronized(backend.store) {
            backend.store.socialAccounts.add(obj("network" to "facebook", "first_name" to "Ann", "last_name" to "Lee", "email" to "ann@example.com", "access_token" to "fb-token"))
        }
        val user = user("facebook_id" to account.str("id"))
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", FacebookSdk.getApplicationId(), account.str("id"), listOf("public_profile", "email"),
            null, null, null, null, null, null))
        try {
            assertEquals(UpgradeActivity::class.java.name, nextScreen(clickOnLanding(R.id.bLoginFacebook)))
        } finally {
            AccessToken.setCurrentAccessToken(null)
        }
        assertEquals(user.get("id").asLong, backend.store.sessions[signedInToken()])
        assertEquals("fb-token", PreferencesKt.getPreferencesByName(null).getString("userProfileKeyFacebookToken", null))
    }
}
