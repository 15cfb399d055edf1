package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.display.PreferencesKt
import backend.LocalBackend
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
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

/** H2: a colour picked for the brand kit is stored among the user's brand colours. */
@RunWith(AppTestRunner::class)
class BrandKitColorsTest {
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
    fun addsAPickedColour() {
        val intent = Screen.BRAND_KIT_COLORS.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        val colors = activity.currentScreen as BrandKitColors
        waitUntil { !colors.isLoading }
        colors.launchAddFlow()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ColorPickerActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("item", 0x3366CC))
        waitUntil { backend.store.assets.rows.isNotEmpty() }
        val asset = backend.store.assets.rows.values.single()
        assertEquals("colors", asset.get("kind").asString)
        // The brand kit keeps colours in BGR order.
        assertEquals(0xCC6633, asset.getAsJsonObject("data").get("color_code").asInt)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
}
