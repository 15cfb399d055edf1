package com.dorderio.app.fragments.library

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.display.PreferencesKt
import backend.objects
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

/** H5: the brand fields (the user's details) listed on the brand kit's text page, as the library page opens it, and changed there. */
@RunWith(AppTestRunner::class)
class BrandKitFieldsTest {
    @get:Rule
    val backend = Backend()

    /** The shown field rows of [texts]: title to value. */
    private fun fields(texts: BrandKitTexts): Map<String, ViewGroup> {
        fun find(v: View): List<ViewGroup> = if (v is ViewGroup && v.isShown && v.findViewById<View>(R.id.tvContent) != null && v.findViewById<View>(R.id.tvTitle)?.parent == v) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } } ?: emptyList()
        return laidOutRows(texts.recyclerView).flatMap(::find).associateBy { it.findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    @Test
    fun listsAndChangesBrandFields() {
        val details = JsonArray().apply { for ((type, content) in listOf("company_name" to "Bo's Bakery", "phone" to "+15550100")) add(JsonObject().apply { addProperty("type", type); addProperty("content", content) }) }
        val user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "details" to details)
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()

        val texts = openFromLibraryPage<BrandKitTexts>(R.id.bAddText)
        val phone = texts.getString(R.string.phone_number)
        val row = waitFor("the phone field laid out") { fields(texts)[phone] }
        assertEquals("+15550100", row.findViewById<TextView>(R.id.tvContent).text.toString())

        // Changed from its row (a long press edits it): the backend keeps the new number, the row shows it.
        row.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ViewGroup>(R.id.llContent)!!.getChildAt(0) as com.google.android.material.textfield.TextInputLayout).editText!!.setText("+15550199")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the new number stored") { synchronized(backend.store) { user.get("details").objects().any { it.str("type") == "phone" && it.str("content") == "+15550199" } } }
        waitFor("the new number shown") { fields(texts)[phone]?.findViewById<TextView>(R.id.tvContent)?.text?.toString() == "+15550199" }
    }
}
