package com.dorderio.app.fragments.library

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.display.PreferencesKt
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.settle
import com.dorderio.app.Screen
import com.dorderio.app.waitFor
import com.dorderio.core.activity.ContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** A brand text added on the brand kit's text page is stored with the user's brand kit. */
@RunWith(AppTestRunner::class)
class BrandKitTextsTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "hash" to "h1", "validated" to true, "details" to emptyList<Any>())
        // The library bought, as a purchase would leave it; the brand kit needs it.
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
    }


    @Test
    fun addsATextToTheBrandKit() {
        val intent = Screen.BRAND_KIT_TEXTS.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        val texts = activity.currentScreen as BrandKitTexts
        settle()
        texts.launchAddFlow()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Open every day")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { backend.store.assets.rows.isNotEmpty() }
        val asset = backend.store.assets.rows.values.single()
        assertEquals("texts", asset.get("kind").asString)
        assertEquals("Open every day", asset.getAsJsonObject("data").get("default_content").asString)
    }

}
