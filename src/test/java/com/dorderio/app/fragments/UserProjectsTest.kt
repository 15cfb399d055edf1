package com.dorderio.app.fragments

import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Screen
import com.dorderio.app.allFragments
import com.dorderio.app.waitFor
import com.dorderio.core.activity.ContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** D1: the projects screen lists the user's designs from the backend, the last changed first. */
@RunWith(AppTestRunner::class)
class UserProjectsTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun listsTheUsersDesigns() {
        val user = backend.signIn()
        backend.design(user, "Party")
        Thread.sleep(5)
        backend.design(user, "Wedding")
        val intent = Screen.USER_PROJECTS.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()

        val projects = waitFor("the designs listed") { allFragments(activity).filterIsInstance<UserProjects>().firstOrNull { it.items.isNotEmpty() } }
        assertEquals(listOf("Wedding", "Party"), projects.items.map { it.title })
    }
}
