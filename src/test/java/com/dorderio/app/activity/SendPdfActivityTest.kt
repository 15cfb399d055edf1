package com.dorderio.app.activity

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import backend.canonicalPassword
import backend.obj
import backend.token
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.waitFor
import com.google.gson.JsonArray
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** A PDF whose import failed is sent to support from its report screen. */
@RunWith(AppTestRunner::class)
class SendPdfActivityTest {
    @get:Rule
    val backend = Backend()



    @Test
    fun failedImportIsReportedToSupport() {
        val user = backend.signIn("email" to "ann@example.com", "first_name" to "Ann", "password" to canonicalPassword("secret"),
            "hash" to token(), "roles" to listOf("ROLE_USER"))
        backend.store.designs.add(obj("company" to 1, "created_by_id" to user.get("id").asLong, "name" to "Lunch menu", "encoded_id" to "menu42",
            "is_pdf" to true, "permissions" to JsonArray(), "pages" to JsonArray()))

        val screen = Robolectric.buildActivity(SendPdfActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SendPdfActivity::class.java).putExtra("argProjectId", "menu42")).setup().get()
        val dialog = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val ticket = waitFor { backend.store.tickets.rows.values.firstOrNull() }
        assertTrue(ticket.get("comment").asString.startsWith("FAILED PDF IMPORT: Lunch menu"))
        waitFor { screen.isFinishing.takeIf { it } }
    }
}
