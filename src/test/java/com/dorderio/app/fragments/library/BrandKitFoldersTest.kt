package com.dorderio.app.fragments.library

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.display.PreferencesKt
import backend.LocalBackend
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Screen
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.core.activity.ContainerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** H6: a folder made among the brand images is stored in the user's brand kit, for images. */
@RunWith(AppTestRunner::class)
class BrandKitFoldersTest {
    private lateinit var backend: LocalBackend

    @Before
    fun signIn() {
        backend = LocalBackend.start()
        System.setProperty("dorderio.backend", backend.url)
        val user = backend.store.users.add(obj("email" to "brand@example.com", "first_name" to "Bo", "hash" to "h1", "validated" to true, "details" to emptyList<Any>()))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()))
        // The library bought, as a purchase would leave it; the brand kit needs it.
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun makesAFolderForImages() {
        val intent = Screen.BRAND_KIT_FOLDERS.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra("item", Bundle().apply { putInt("index", BrandKitAssetType.IMAGE.ordinal) })
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        val folders = activity.currentScreen as BrandKitFolders
        waitUntil { !folders.isLoading }
        folders.launchAddFlow()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Summer")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { backend.store.assets.rows.isNotEmpty() }
        val folder = backend.store.assets.rows.values.single()
        assertEquals("folders", folder.get("kind").asString)
        assertEquals("Summer", folder.getAsJsonObject("data").get("name").asString)
        assertEquals("image", folder.getAsJsonObject("data").getAsJsonArray("types")[0].asString)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
}
