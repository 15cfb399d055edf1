package com.dorderio.app.activity.main

import android.os.Looper
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.fragments.create.Create
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** After sign-in, the home screen opens on its default item, the Create tab. */
@RunWith(AppTestRunner::class)
class MainActivityTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun homeOpensOnTheCreateTab() {
        val user = backend.signIn("email" to "home@example.com", "first_name" to "Hal", "hash" to "h")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        assertTrue(activity.supportFragmentManager.fragments.any { it is Create && it.isVisible })
    }
}
