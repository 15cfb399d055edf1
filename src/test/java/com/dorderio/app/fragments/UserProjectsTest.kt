package com.dorderio.app.fragments

import android.content.Intent
import backend.LocalBackend
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.DesignsSession
import com.dorderio.core.activity.ContainerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** D1: the projects screen lists the user's designs from the backend, the last changed first. */
@RunWith(AppTestRunner::class)
class UserProjectsTest {
    private lateinit var backend: LocalBackend

    @Before
    fun start() { backend = DesignsSession.start() }

    @After
    fun stop() = backend.stop()

    @Test
    fun listsTheUsersDesigns() {
        val user = DesignsSession.signIn(backend)
        DesignsSession.design(backend, user, "Party")
        Thread.sleep(5)
        DesignsSession.design(backend, user, "Wedding")
        val intent = Screen.USER_PROJECTS.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()

        val projects = DesignsSession.waitFor("the designs listed") { DesignsSession.fragments(activity).filterIsInstance<UserProjects>().firstOrNull { it.items.isNotEmpty() } }
        assertEquals(listOf("Wedding", "Party"), projects.items.map { it.title })
    }
}
