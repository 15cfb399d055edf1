package com.dorderio.app.activity.main

import android.content.Intent
import android.widget.EditText
import backend.long
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The project settings save a changed name and description on leaving. */
@RunWith(AppTestRunner::class)
class ProjectSettingsActivityTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun leavingSavesTheChangedNameAndDescription() {
        val design = backend.design(backend.signIn(), "Party")
        val intent = Intent(RuntimeEnvironment.getApplication(), ProjectSettingsActivity::class.java).putExtra("argProject", design.toString())
        val activity = Robolectric.buildActivity(ProjectSettingsActivity::class.java, intent).setup().get()

        assertEquals("Party", activity.findViewById<EditText>(R.id.etProjectName)!!.text.toString())
        activity.findViewById<EditText>(R.id.etProjectName)!!.setText("Garden party")
        activity.findViewById<EditText>(R.id.etProjectDescription)!!.setText("In June")
        activity.onBackPressed()

        waitFor("the settings saved") { activity.isFinishing }
        val saved = backend.store.designs[design.long("id")]!!
        assertEquals("Garden party" to "In June", saved.str("name") to saved.str("description"))
    }
}
