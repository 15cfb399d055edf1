package com.dorderio.app.fragments.library

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.display.PreferencesKt
import backend.long
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.clickPopupMenuItem
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import app.editor.NestedScrollRecyclerFragment
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** H4: a logo added on the brand kit's logo page as the library page opens it, from the photo picker, then renamed and removed from its row. */
@RunWith(AppTestRunner::class)
class BrandKitLogosTest {
    @get:Rule
    val backend = Backend()

    private fun logos() = synchronized(backend.store) { backend.store.assets.rows.values.filter { it.get("kind").asString == "logos" } }

    @Test
    fun addsRenamesAndRemovesALogo() {
        val user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "details" to emptyList<Any>())
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        synchronized(backend.store) { backend.store.photos.add(obj("user" to user.long("id"), "url" to "https://s3.amazonaws.com/bucket/mark.png", "width" to 40, "height" to 30, "create_date" to 1)) }

        val page = openFromLibraryPage<BrandKitLogos>(R.id.bAddLogos)
        val add = waitFor("the add tile") { laidOutRows(page.recyclerView).firstOrNull { page.recyclerView.getChildViewHolder(it).itemViewType == 1 } }
        add.performClick()
        val pickerIntent = waitFor("the photo picker") { shadowOf(page.requireActivity()).nextStartedActivity }
        assertEquals(PhotoPickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, pickerIntent).setup().get()
        val tabs = picker.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Previously uploaded" }.select()
        val uploaded = waitFor("the uploaded photos") { picker.supportFragmentManager.fragments.filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.isResumed && it.userVisibleHint && it.items.isNotEmpty() } }
        laidOutRows(uploaded.recyclerView as RecyclerView).first().performClick()

        val logo = waitFor("the logo stored") { logos().singleOrNull() }
        val row = waitFor("the logo's row") { laidOutRows(page.recyclerView).firstOrNull { page.recyclerView.getChildViewHolder(it) is BrandKitLogos.ViewHolder } }

        // Renamed from its row's menu
        row.findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.add_name))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Mark")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the name stored") { synchronized(backend.store) { logo.getAsJsonObject("data")?.get("name")?.asString == "Mark" } }
        waitFor("the name shown") { laidOutRows(page.recyclerView).any { it.findViewById<TextView>(R.id.etName)?.text?.toString() == "Mark" } }

        // Removed from its row's menu
        laidOutRows(page.recyclerView).first { page.recyclerView.getChildViewHolder(it) is BrandKitLogos.ViewHolder }.findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.remove))
        waitFor("the logo removed") { logos().isEmpty() && laidOutRows(page.recyclerView).none { page.recyclerView.getChildViewHolder(it) is BrandKitLogos.ViewHolder } }
    }
}
