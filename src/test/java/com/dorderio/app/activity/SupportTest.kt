package com.dorderio.app.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import app.callbacks2.AppConfig
import app.display.getDefaultPreferences
import app.display.putBoolean
import app.picker.BusinessLogosFragment
import app.ui2.QuickBooksFragment
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.waitFor
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.openHelpCenter
import com.dorderio.app.utilities.requestFeature
import com.dorderio.app.utilities.submitFeedback
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.rm3l.maoni.ui.MaoniActivity

/** Support, feedback and information, from the screens and drawer actions that open them. */
@RunWith(AppTestRunner::class)
class SupportTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        val user = backend.signIn("email" to "help${System.nanoTime()}@example.com", "first_name" to "Sam", "hash" to "h", "credit" to 0)
    }

    private fun idle() {
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun texts(view: View): String = when {
        view is TextView && view.isShown -> view.text.toString() + "\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    private fun screen(screen: Screen): ContainerActivity = start(ContainerActivity::class.java, screen.intent.setClass(app, ContainerActivity::class.java))

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()!!.also { assertTrue(it.isShowing) }

    @Test
    fun reportAnIssueOpensTheFormAndFilesATicketWithItsNote() {
        val host = screen(Screen.QUICK_BOOKS)
        host.contactSupport()
        idle()
        assertEquals("org.rm3l.maoni.ui.MaoniActivity", shadowOf(host).nextStartedActivity.component!!.className)

        host.submitFeedbackForTest()
        idle()
        val ticket = backend.store.tickets.rows.values.single()
        assertEquals("It crashes", ticket.get("comment").asString)
        assertTrue(ticket.getAsJsonArray("notes").toString().contains("It crashes"))
    }

    /** A guest (offline_mode, as the guest-mode dialog sets it) opens the form from [host], fills and sends it: the ticket's note (the ticket is then removed). */
    private fun guestForm(host: Activity, open: Activity.() -> Unit, fill: Activity.() -> Unit): String {
        getDefaultPreferences().putBoolean("offline_mode", true)
        host.open()
        val form = Robolectric.buildActivity(MaoniActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        idle()
        form.findViewById<EditText>(R.id.etEmail).setText("guest@example.com")
        form.fill()
        form.findViewById<View>(R.id.maoni_fab).performClick()
        val ticket = waitFor("the ticket") { backend.store.tickets.filter { it.get("email").asString == "guest@example.com" }.firstOrNull() }
        val note = waitFor("the note") { ticket.getAsJsonArray("notes").takeIf { it.size() > 0 }?.toString() }
        backend.store.tickets.remove(ticket.get("id").asLong)
        return note
    }

    @Test
    fun aGuestFilesACopyrightClaimWithItsNotes() {
        val note = guestForm(screen(Screen.QUICK_BOOKS), { showFeedbackFormAppendingData(Support.COPYRIGHT, skipCheckForUpdate = true) }) {
            findViewById<EditText>(R.id.maoni_content).setText("Remove it")
            findViewById<EditText>(R.id.etClaimNotes).setText("It is my book")
            val country = findViewById<Spinner>(R.id.sClaimCountry)
            shadowOf(country).onTouchListener.onTouch(country, null)
            country.onItemSelectedListener!!.onItemSelected(country, null, 2, 2L)
            findViewById<Spinner>(R.id.sInfringementType).setSelection(1)
            findViewById<CheckBox>(R.id.cbValidClaim).isChecked = true
        }
        assertTrue(note, note.contains("claim_notes: It is my book") && note.contains("claim_country: GLOBAL"))
    }

    @Test
    fun aGuestWithholdsConsentToTheirProject() {
        val note = guestForm(screen(Screen.QUICK_BOOKS), { showFeedbackFormAppendingData(skipCheckForUpdate = true) { it.put("project_id", "p1") } }) {
            findViewById<EditText>(R.id.maoni_content).setText("The page turns blank after I add a second photo to it.")
            findViewById<CheckBox>(R.id.cbProjectConsent).isChecked = false
        }
        assertTrue(note, note.contains("project_consent: forbidden") && !note.contains("project_id"))
    }

    private fun Context.submitFeedbackForTest() = submitFeedback(
        JSONObject().put("comment", "It crashes").put("name", "Sam"), com.dorderio.app.utilities.Support.LIVE_BUG, "Report", "help@example.com", null, null)

    @Test
    fun aRequestedFeatureIsNotOfferedAgain() {
        val host = screen(Screen.QUICK_BOOKS)
        host.requestFeature()
        idle()
        val list = latestDialog().findViewById<ListView>(com.facebook.R.id.select_dialog_listview) ?: (latestDialog() as? AlertDialog)?.listView
        val gradients = app.getString(R.string.gradients)
        assertTrue(texts(list!!).contains(gradients))
        shadowOf(list).performItemClick(1)
        idle()
        latestDialog().dismiss()

        host.requestFeature()
        idle()
        assertFalse(texts(latestDialog().window!!.decorView).contains(gradients))
    }

    @Test
    fun helpCenterOpensTheHelpSite() {
        val host = screen(Screen.QUICK_BOOKS)
        host.openHelpCenter()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://help."))
    }

    @Test
    fun shareYourLoveInvitesFriendsByEmail() {
        val host = screen(Screen.QUICK_BOOKS)
        host.showFragment(DialogScreen.SHARE_YOUR_LOVE.create().apply { arguments = android.os.Bundle().apply { putString("argReason", "Download PDF") } })
        idle()
        (host.findViewById<View>(R.id.bInviteEmail) ?: findInDialogs(R.id.bInviteEmail)).performClick()
        idle()
        findInDialogs(R.id.etEmails).let { it as TextView }.text = "ann@example.com, not-an-address"
        findInDialogs(android.R.id.button1).performClick()
        val sent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals(listOf("ann@example.com"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun fiveStarsAskForAStoreReviewAndEndThePrompt() {
        val host = screen(Screen.QUICK_BOOKS)
        host.showFragment(DialogScreen.RATE_APP.create())
        idle()
        (host.findViewById<View>(R.id.b5) ?: findInDialogs(R.id.b5)).performClick()
        idle()
        assertEquals(app.getString(R.string.great_let_other_people_know_of_your_opinion), ShadowToast.getTextOfLatestToast())
    }

    private fun findInDialogs(id: Int): View = ShadowDialog.getLatestDialog()!!.findViewById<View>(id)!!

    @Test
    fun termsOfServiceShowTheTermsPage() {
        val activity = start(WebContainerActivity::class.java, Intent(app, WebContainerActivity::class.java).putExtra("text", AppConfig.termsText()))
        val web = findWebView(activity.window.decorView)!!
        assertEquals(AppConfig.termsText(), shadowOf(web).lastLoadedUrl)
    }

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    @Test
    fun openSourceLicencesListTheLibraries() {
        val activity = start(OpenSourceLicensesActivity::class.java)
        assertTrue(texts(activity.window.decorView).contains("OkHttp"))
    }

    @Test
    fun moreAppsLeadToTheStore() {
        val activity = screen(Screen.TOUR_MORE_APPS)
        activity.findViewById<View>(R.id.bDownload)!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
    }

    @Test
    fun staticFeatureScreensShowTheirContent() {
        for ((screen, type) in listOf(Screen.QUICK_BOOKS to QuickBooksFragment::class.java,
                Screen.BUBBLE_GAME to com.dorderio.app.fragments.tour.BubbleGame::class.java,
                Screen.BUSINESS_LOGOS to BusinessLogosFragment::class.java)) {
            val shown = screen(screen).supportFragmentManager.fragments.single { type.isInstance(it) }
            assertTrue(screen.name, shown.isVisible && texts(shown.requireView()).isNotEmpty() || shown.requireView().isShown)
        }
        assertTrue(texts(screen(Screen.BUBBLE_GAME).window.decorView).contains("Pop the highlighted bubbles"))
    }

    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()
    }
}
