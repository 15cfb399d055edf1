package com.dorderio.app.activity.main

import android.os.Looper
import backend.LocalBackend
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.utilities.processJsonResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A2: after sign-in, the home screen opens on its default item, the Create tab. */
@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val backend = LocalBackend.start()

    @After
    fun stop() = backend.stop()

    @Test
    fun homeOpensOnTheCreateTab() {
        System.setProperty("dorderio.backend", backend.url)
        val user = backend.store.users.add(obj("email" to "home@example.com", "first_name" to "Hal", "hash" to "h"))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        assertTrue(activity.supportFragmentManager.fragments.any { it is Create && it.isVisible })
    }
}
