package com.dorderio.app.fragments.library

import android.content.DialogInterface
import android.os.Bundle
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

/** A folder made among the brand images is stored in the user's brand kit, for images. */
@RunWith(AppTestRunner::class)
class BrandKitFoldersTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "hash" to "h1", "validated" to true, "details" to emptyList<Any>())
        // The library bought, as a purchase would leave it; the brand kit needs it.
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
    }


    @Test
    fun makesAFolderForImages() {
        val intent = Screen.BRAND_KIT_FOLDERS.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra("item", Bundle().apply { putInt("index", BrandKitAssetType.IMAGE.ordinal) })
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        val folders = activity.currentScreen as BrandKitFolders
        settle()
        folders.launchAddFlow()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Summer")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { backend.store.assets.rows.isNotEmpty() }
        val folder = backend.store.assets.rows.values.single()
        assertEquals("folders", folder.get("kind").asString)
        assertEquals("Summer", folder.getAsJsonObject("data").get("name").asString)
        assertEquals("image", folder.getAsJsonObject("data").getAsJsonArray("types")[0].asString)
    }

}
