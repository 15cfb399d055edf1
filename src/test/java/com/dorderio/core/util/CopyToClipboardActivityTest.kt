package com.dorderio.core.util

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.dorderio.app.AppTestRunner
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A URL handed in the "url" extra lands on the clipboard, the user is told, and the activity closes. */
@RunWith(AppTestRunner::class)
class CopyToClipboardActivityTest {

    @Test
    fun copiesTheUrlAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, CopyToClipboardActivity::class.java).putExtra("url", "https://example.com/d/42")
            .putExtra("success", R.string.project_link_copied_to_clipboard)
        val activity = Robolectric.buildActivity(CopyToClipboardActivity::class.java, intent).setup().get()

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://example.com/d/42", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.project_link_copied_to_clipboard), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
