package com.dorderio.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.sun.net.httpserver.HttpServer
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The Pinterest authorisation redirect hands its code to the backend and tells the scheduler. */
@RunWith(AppTestRunner::class)
class OAuth2RedirectActivityTest {
    private val requests = ArrayList<String>()
    private lateinit var server: HttpServer
    private val events = ArrayList<Event>()

    // The social networks' sign-in cannot be had here: this server stands for the backend's code exchange.
    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                // Calls that earlier tests left running may land here too
                if (exchange.requestURI.path.startsWith("/schedulepost/")) synchronized(requests) { requests += exchange.requestURI.toString() }
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }
        System.setProperty("dorderio.backend", "http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun stopServer() = server.stop(0)

    @Suppress("unused")
    fun onEvent(event: Event) {
        events += event
    }

    private fun open(url: String) = Robolectric.buildActivity(OAuth2RedirectActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()

    @Test
    fun sendsTheCodeToTheBackendAndPostsTheAuthorisation() {
        EventBus.getDefault().register(this)
        val state = App.PINTEREST.stateToken
        val activity = open("pdknone://?code=c0de&state=${Uri.encode(state)}")
        waitFor("the authorisation") { events.any { it.command == "cmdOAuth2Authorized" } }
        EventBus.getDefault().unregister(this)

        assertEquals(listOf("/schedulepost/pinterest?code=c0de&state=${Uri.encode(state)}"), synchronized(requests) { requests.toList() })
        assertEquals(App.PINTEREST, events.single { it.command == "cmdOAuth2Authorized" }.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusesATamperedStateOrADeclineWithoutAsking() {
        App.PINTEREST.stateToken
        assertTrue(open("pdknone://?code=c0de&state=other").isFinishing)
        assertTrue(open("pdknone://?state=${Uri.encode(App.PINTEREST.stateToken)}").isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(requests.isEmpty())
    }
}
