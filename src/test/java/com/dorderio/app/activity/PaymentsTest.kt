package com.dorderio.app.activity

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.work.Data
import androidx.work.WorkerParameters
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.utilities.FreeVersionNotificationWorker
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.invitations.R
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Upgrades, credits and payments (jobs L1-L10); Play Billing stays unpaid here. */
@RunWith(AppTestRunner::class)
class PaymentsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var userId: String

    @Before
    fun signIn() {
        val user = backend.store.users.add(obj("email" to "payer${System.nanoTime()}@example.com", "first_name" to "Pat", "hash" to "h", "credit" to 3))
        userId = user.get("id").asString
        app.processJsonResponse(JSONObject(backend.store.session(user).toString()))
    }

    private fun idle() {
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun texts(view: View): String = when {
        view is TextView && view.isShown -> view.text.toString() + "\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private fun dialogText(): String = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.let { texts(it.window!!.decorView) }.orEmpty()

    private fun <V : View> Activity.find(id: Int): V = findViewById<V>(id)!!

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    @Test
    fun upgradeShowsThePlansAndThatGooglePlayCannotBill() {
        val activity = start(UpgradeActivity::class.java)
        val shown = texts(activity.window.decorView)
        assertTrue(shown.contains("Upgrade annually") && shown.contains("Upgrade monthly"))
        // Play Billing answers "unavailable" here (the purchase stays unpaid): the screen asks to fix Google Play.
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.google_sign_in_unavailable_description)))
    }

    @Test
    fun discountOfferShowsItsPriceAndRecordsASkip() {
        val activity = start(UpgradeOfferActivity::class.java, Intent(app, UpgradeOfferActivity::class.java).putExtra("FROM_REDIRECT", true))
        assertFalse(activity.isFinishing)
        assertTrue(activity.find<TextView>(R.id.tvPriceDiscounted).text.contains("$"))

        activity.find<View>(R.id.bSkip).performClick()
        assertTrue(activity.isFinishing)
        assertTrue(com.dorderio.app.utilities.prefs.getBoolean("prefsKeySkippedUpgradeOffer", false))
    }

    @Test
    fun scrollableDiscountOfferShowsItsPrice() {
        val activity = start(ScrollableUpgradeOfferActivity::class.java, Intent(app, ScrollableUpgradeOfferActivity::class.java).putExtra("FROM_REDIRECT", true))
        assertFalse(activity.isFinishing)
        assertTrue(activity.find<TextView>(R.id.tvPriceDiscounted).text.contains("$"))
    }

    @Test
    fun creditPacksShowPricesAndBuyingNeedsGooglePlay() {
        val activity = start(CreditPacksActivity::class.java)
        activity.find<View>(R.id.bProduct3).performClick()
        assertTrue(activity.find<TextView>(R.id.bBuyCredit).text.contains(activity.find<TextView>(R.id.tvProduct3Price).text))

        activity.find<View>(R.id.bBuyCredit).performClick()
        idle()
        assertFalse(activity.isFinishing)
        assertTrue(dialogText().isNotEmpty())
    }

    @Test
    fun creditOfferShowsTheDiscountedPack() {
        val activity = start(CreditOfferActivity::class.java, Intent(app, CreditOfferActivity::class.java).putExtra("FROM_REDIRECT", true))
        assertFalse(activity.isFinishing)
        assertTrue(activity.find<TextView>(R.id.tvPriceDiscounted).text.contains("$"))
    }

    @Test
    fun availableCreditShowsTheBalanceTheBackendKeeps() {
        val activity = start(AvailableCreditActivity::class.java)
        assertTrue(activity.find<TextView>(R.id.tvCredit).text.toString(), activity.find<TextView>(R.id.tvCredit).text.contains("3"))
        assertEquals(View.VISIBLE, activity.find<View>(R.id.bCredit).visibility)
    }

    @Test
    fun downgradeNeedsAReasonAndSendsTheCancellation() {
        val activity = start(DowngradeActivity::class.java, Intent(app, DowngradeActivity::class.java).putExtra("argFromInApp", true))
        activity.find<View>(R.id.bDowngrade).performClick()
        assertEquals(app.getString(R.string.please_select_a_reason), ShadowToast.getTextOfLatestToast())

        activity.find<View>(R.id.rbTooExpensive).performClick()
        activity.find<View>(R.id.bDowngrade).performClick()
        idle()
        // The local backend keeps no paid profile, so the cancellation is refused and the screen stays.
        assertEquals(app.getString(R.string.we_could_not_process_your_request_at_this_time), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun payPalCheckoutEndsWithAResultOnItsSuccessPage() {
        val activity = start(PayPalActivity::class.java, Intent(app, PayPalActivity::class.java).putExtra("argReason", "Pro"))
        val web = activity.find<WebView>(R.id.wv)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://paypal.example/nvp/success", null)
        client.onPageFinished(web, "https://paypal.example/nvp/success")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun freeVersionReminderOpensTheAppWhenTapped() {
        val parameters = WorkerParameters::class.java.constructors.single().newInstance(UUID.randomUUID(), Data.EMPTY, emptyList<String>(),
            WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null) as WorkerParameters
        FreeVersionNotificationWorker(app, parameters).doWork()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.no_need_to_pay), shadowOf(notification).contentTitle)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(AppReopenActivity::class.java.name, tap.component!!.className)

        val reopened = start(AppReopenActivity::class.java, tap)
        assertTrue(reopened.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(reopened).nextStartedActivity.component!!.className)
    }

    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()
    }
}
