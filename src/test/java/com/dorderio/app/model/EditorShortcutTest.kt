package com.dorderio.app.model

import androidx.core.content.pm.ShortcutManagerCompat
import com.dorderio.app.AppTestRunner
import com.dorderio.app.activity.main.DesignEditorActivity
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** A new design becomes the home-screen shortcut that reopens it in the editor; deleting it removes the shortcut. */
@RunWith(AppTestRunner::class)
class EditorShortcutTest {

    @Test
    fun theLastCreatedDesignIsTheEditorShortcut() {
        val app = RuntimeEnvironment.getApplication()
        val project = Gson().fromJson("""{"id":42,"encoded_id":"d42","name":"Party"}""", Project::class.java)
        app.postProjectUpdateEvents(project, wasDeleted = false, wasCreated = true)

        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(app).single()
        assertEquals("editor", shortcut.id)
        assertEquals("Party", shortcut.shortLabel.toString())
        assertEquals(DesignEditorActivity::class.java.name, shortcut.intent.component!!.className)
        assertEquals("d42", JSONObject(shortcut.intent.getStringExtra("argProject")!!).getString("encoded_id"))

        app.deleteAndNotify(project)
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty())
    }
}
