package com.dorderio.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dorderio.invitations.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import java.net.InetSocketAddress

/** The update rules of the static config force or suggest an update. */
@RunWith(AppTestRunner::class)
class ForceUpdateActivityTest {
    private var server: HttpServer? = null

    /** The static host, serving [updates] as config/updates_android.json. */
    private fun serveUpdates(updates: String) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = if (exchange.requestURI.path.endsWith("config/updates_android.json")) updates.toByteArray() else ByteArray(0)
                exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong().takeIf { it > 0 } ?: -1)
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("dorderio.backend", "http://127.0.0.1:${server!!.address.port}/")
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** An app link that no screen knows checks for an update before it offers to open it elsewhere. */
    private fun openUnknownLink() = Robolectric.buildActivity(RedirectActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://open/somewhere-new"))).setup().get()

    private val loading get() = RuntimeEnvironment.getApplication().getString(R.string.loading)

    private val dialog get() = ShadowDialog.getLatestDialog() as? AlertDialog

    private fun dialogMessage() = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun aForcedUpdateOpensTheUpdateScreenWhoseButtonOpensTheStore() {
        serveUpdates("""{"global":{"min_sdk":21},"dorderioInvt":{"force_before":9999}}""")
        val redirect = openUnknownLink()
        var started: Intent? = null
        waitFor { shadowOf(redirect).nextStartedActivity?.also { started = it } != null }
        assertEquals(ForceUpdateActivity::class.java.name, started!!.component!!.className)

        val update = Robolectric.buildActivity(ForceUpdateActivity::class.java, started).setup().get()
        assertTrue(update.findViewById<TextView>(R.id.tvDescription)!!.text.contains(BuildConfig.VERSION_NAME))
        update.findViewById<View>(R.id.bUpdate)!!.performClick()
        assertEquals("market://details?id=${update.packageName}", shadowOf(update).nextStartedActivity.dataString)
    }

    @Test
    fun aRecommendedUpdateAsksBeforeTheLinkIsOpenedElsewhere() {
        serveUpdates("""{"global":{"min_sdk":21},"dorderioInvt":{"recommend_before":9999}}""")
        openUnknownLink()
        waitFor { dialogMessage() != loading }
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.please_update_to_continue_with_this_action), dialogMessage())
    }

    @Test
    fun noUpdateOffersToOpenTheLinkElsewhere() {
        serveUpdates("""{"global":{"min_sdk":21},"dorderioInvt":{"force_before":0}}""")
        openUnknownLink()
        waitFor { dialogMessage() != loading }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.could_not_load_url), dialogMessage())
    }

    @Test
    fun aPushForANewerBuildAsksToUpdate() {
        val activity = Robolectric.buildActivity(PleaseUpdateActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.this_feature_requires_a_newer_version_of_the_app_please_update_before_continuing), dialogMessage())
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
    }
}
