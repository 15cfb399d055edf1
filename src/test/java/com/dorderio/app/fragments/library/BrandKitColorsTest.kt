package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import app.display.PreferencesKt
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.settle
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.waitFor
import com.dorderio.core.activity.ContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** H2: a colour picked for the brand kit is stored among the user's brand colours. */
@RunWith(AppTestRunner::class)
class BrandKitColorsTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "hash" to "h1", "validated" to true, "details" to emptyList<Any>())
        // The library bought, as a purchase would leave it; the brand kit needs it.
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
    }


    @Test
    fun addsAPickedColour() {
        val intent = Screen.BRAND_KIT_COLORS.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        val colors = activity.currentScreen as BrandKitColors
        settle()
        colors.launchAddFlow()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ColorPickerActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("item", 0x3366CC))
        waitFor { backend.store.assets.rows.isNotEmpty() }
        val asset = backend.store.assets.rows.values.single()
        assertEquals("colors", asset.get("kind").asString)
        // The brand kit keeps colours in BGR order.
        assertEquals(0xCC6633, asset.getAsJsonObject("data").get("color_code").asInt)
    }

}
