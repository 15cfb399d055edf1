package com.dorderio.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import backend.canonicalPassword
import backend.obj
import backend.token
import com.dorderio.app.activity.main.DesignEditorActivity
import com.google.gson.JsonArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A PDF opened with the app reopens the design it was imported as. */
@RunWith(AppTestRunner::class)
class PdfRedirectActivityTest {
    @get:Rule
    val backend = Backend()



    @Test
    fun openedPdfReopensItsImportedDesign() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val user = backend.signIn("email" to "ann@example.com", "first_name" to "Ann", "password" to canonicalPassword("secret"),
            "hash" to token(), "roles" to listOf("ROLE_USER"))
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
}
