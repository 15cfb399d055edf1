package com.dorderio.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import backend.LocalBackend
import backend.canonicalPassword
import backend.obj
import backend.session
import backend.token
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.utilities.processJsonResponse
import com.google.gson.JsonArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A PDF opened with the app reopens the design it was imported as. */
@RunWith(AppTestRunner::class)
class PdfRedirectActivityTest {
    private lateinit var backend: LocalBackend

    @Before
    fun start() {
        backend = LocalBackend.start()
        System.setProperty("dorderio.backend", backend.url)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun openedPdfReopensItsImportedDesign() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to canonicalPassword("secret"),
            "hash" to token(), "roles" to listOf("ROLE_USER")))
        app.processJsonResponse(JSONObject(backend.store.session(user).toString()), updateUi = false)
        val now = System.currentTimeMillis()
        backend.store.designs.add(obj("company" to 1, "created_by_id" to user.get("id").asLong, "name" to "menu.pdf", "encoded_id" to "menu42",
            "is_pdf" to true, "permissions" to JsonArray(), "pages" to JsonArray(), "created_at" to now, "updated_at" to now))
        val pdf = File(app.cacheDir, "menu.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        val open = Intent(Intent.ACTION_VIEW).setClass(app, PdfRedirectActivity::class.java).setDataAndType(Uri.fromFile(pdf), "application/pdf")

        Robolectric.buildActivity(PdfRedirectActivity::class.java, open).setup()
        val editor = waitFor { shadowOf(app).nextStartedActivity }

        assertEquals(DesignEditorActivity::class.java.name, editor.component!!.className)
        assertTrue(editor.getStringExtra("argProject")!!.contains("menu42"))
    }

    private fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}
