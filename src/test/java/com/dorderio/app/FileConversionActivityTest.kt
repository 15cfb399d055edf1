package com.dorderio.app

import android.Manifest
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import backend.canonicalPassword
import backend.token
import com.dorderio.app.network.ConvertToPdfService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Files shared into the app are converted to PDF by the PDF engine. */
@RunWith(AppTestRunner::class)
class FileConversionActivityTest {
    @get:Rule
    val backend = Backend()



    @Test
    fun sharedImageIsConvertedToPdf() {
        val user = signIn()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val image = File(app.cacheDir, "receipt.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val share = Intent(Intent.ACTION_SEND).setClass(app, FileConversionActivity::class.java).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))

        Robolectric.buildActivity(FileConversionActivity::class.java, share).setup()
        val conversion = waitFor { shadowOf(app).nextStartedService }
        assertEquals(ConvertToPdfService::class.java.name, conversion.component!!.className)
        runService(conversion)

        val done = waitFor { backend.store.notifications.filter { it.get("user").asLong == user }.firstOrNull() }
        assertEquals("converted", done.get("status").asString)
        assertTrue(backend.store.files.keys.any { it.endsWith("/converted.pdf") })
    }

    private fun runService(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    private fun signIn(): Long {
        val user = backend.signIn("email" to "ann@example.com", "first_name" to "Ann", "password" to canonicalPassword("secret"),
            "hash" to token(), "roles" to listOf("ROLE_USER"))
        return user.get("id").asLong
    }
}
