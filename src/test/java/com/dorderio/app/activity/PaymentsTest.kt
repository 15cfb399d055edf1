package com.dorderio.app.activity

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.work.Data
import androidx.work.WorkerParameters
import app.core.obfuscate
import app.ui2.CardPaymentFragment
import backend.obj
import backend.str
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInBillingClient
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirebaseMessagingService
import com.dorderio.app.utilities.FreeVersionNotificationWorker
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Upgrades, credits and payments; nothing is paid: the store ends purchases unpaid, the backend refuses receipts and declines cards. */
@RunWith(AppTestRunner::class)
class PaymentsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var userId: String

    @Before
    fun signIn() {
        userId = backend.signIn("email" to "payer${System.nanoTime()}@example.com", "first_name" to "Pat", "credit" to 3).get("id").asString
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

    /** The text of the shown dialogs, each one's text on its own lines. */
    private fun dialogsText(): String = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).joinToString("") { texts(it.window!!.decorView) }

    /** Clicks [text] in the shown dialog that shows it. */
    private fun clickInDialog(text: String) {
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.toString().equals(text, true)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).firstNotNullOf { find(it.window!!.decorView) }.performClick()
    }

    private fun <V : View> Activity.find(id: Int): V = findViewById<V>(id)!!

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** The upgrade screen as an upgrade prompt opens it, once the store has given its prices. */
    private fun upgradeScreen(): UpgradeActivity {
        val activity = start(UpgradeActivity::class.java, Intent(app, UpgradeActivity::class.java).putExtra("argReason", "Upgrade prompt"))
        waitFor("the store's prices") { activity.find<TextView>(R.id.tvBilledMonthly).text.contains("$9.99") }
        return activity
    }

    /** A receipt of [sku] for this user as Play Billing gives it, which no payment stands behind. */
    private fun receipt(sku: String) = Purchase(JSONObject().put("orderId", "GPA.$sku").put("packageName", app.packageName).put("productId", sku)
        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token-$sku").put("acknowledged", false).put("autoRenewing", true)
        .put("obfuscatedAccountId", obfuscate(userId)).toString(), "")

    /** What the backend kept of this user's payments of [kind]. */
    private fun payments(kind: String) = synchronized(backend.store) { backend.store.requests.filter { it.str("kind") == kind && it.str("user") == userId } }

    private fun refusedReceipts() = payments("google_receipt")

    @After
    fun emptyTheStore() { StandInBillingClient.clear() }

    @Test
    fun upgradeTapGoesToTheStoreWhereThePurchaseEndsUnpaid() {
        val activity = upgradeScreen()
        activity.find<View>(R.id.bUpgradeMonthly).performClick()
        // The user's details are fetched first, then the store's sheet is left without paying.
        waitFor("the cancelled payment") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.payment_cancelled) }
        assertFalse(activity.isFinishing)
        assertTrue(refusedReceipts().isEmpty())
    }

    @Test
    fun aStoreReceiptWithoutPaymentIsRefusedAndUnlocksNothing() {
        StandInBillingClient.hold(BillingClient.SkuType.SUBS, receipt("com.dorderio.pro.yearly.2"))
        val activity = upgradeScreen()
        activity.find<View>(R.id.bUpgradeAnnually).performClick()
        waitFor("the refusal") { dialogText().contains(app.getString(R.string.something_went_wrong_please_contact_s, app.getString(R.string.premium_at_app_com))) }
        assertEquals("com.dorderio.pro.yearly.2", refusedReceipts().single().str("product_id"))
        assertFalse(activity.isFinishing)
        assertFalse(isPremium)
    }

    @Test
    fun aCardPaymentWithADiscountCodeIsDeclined() {
        val activity = upgradeScreen()
        activity.find<Spinner>(R.id.sPaymentMethod).setSelection(PaymentMethod.CARD.ordinal)
        activity.find<View>(R.id.bUpgradeAnnually).performClick()
        // The card form opens once the user's details are fetched, and looks for saved cards (there are none).
        val form = waitFor("the card form") { allFragments(activity).filterIsInstance<CardPaymentFragment>().firstOrNull()?.view?.takeIf {
            it.findViewById<View>(R.id.progressMain).visibility != View.VISIBLE } }

        val code = form.findViewById<EditText>(R.id.etDiscountCode)
        code.setText("NOPE")
        form.findViewById<View>(R.id.bApplyDiscount).performClick()
        waitFor("the unknown code") { texts(form).contains(app.getString(R.string.invalid_discount_code)) }
        code.setText("friends")
        form.findViewById<View>(R.id.bApplyDiscount).performClick()
        waitFor("the discount") { texts(form).contains("Your first month is free") }

        form.findViewById<EditText>(R.id.et_card_number).setText("4242424242424242")
        form.findViewById<EditText>(R.id.et_expiry).setText("12/40")
        form.findViewById<EditText>(R.id.et_cvc).setText("123")
        clickInDialog(app.getString(R.string.pay_by_credit_card))
        waitFor("the decline") { dialogsText().contains("Your card was declined.") }
        val payment = payments("card_payment").single()
        assertEquals("disc_friends", payment.str("discount_code"))
        assertEquals("declined", payment.str("status"))
        assertFalse(isPremium)
    }

    @Test
    fun anAccountHoldPushAsksToFixThePaymentWhenTheAppOpens() {
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("google.message_id", "hold-$userId"); putString("go", "account_hold"); putString("user_id", userId)
            putString("order_id", "GPA.1"); putString("subscription_id", "com.dorderio.pro.monthly.2")
        }))
        start(MainActivity::class.java)
        waitFor("the hold notice") { dialogsText().contains(app.getString(R.string.account_hold_message)) }

        clickInDialog(app.getString(R.string.fix))
        val opened = waitFor("Google Play's subscriptions") { shadowOf(app as Application).nextStartedActivity }
        assertEquals("https://play.google.com/store/account/subscriptions?sku=com.dorderio.pro.monthly.2&package=${app.packageName}", opened.dataString)
    }

    @Test
    fun purchasesTheStoreHoldsAreSentToTheBackendAtStartAndRefused() {
        StandInBillingClient.hold(BillingClient.SkuType.SUBS, receipt("com.dorderio.pro.monthly.2"))
        start(MainActivity::class.java)
        waitFor("the refused receipt") { refusedReceipts().isNotEmpty() }
        assertEquals("com.dorderio.pro.monthly.2", refusedReceipts().single().str("product_id"))
        assertFalse(isPremium)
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
    fun creditPacksShowTheStorePricesAndBuyingEndsUnpaid() {
        val activity = start(CreditPacksActivity::class.java)
        activity.find<View>(R.id.bProduct3).performClick()
        waitFor("the store's price") { activity.find<TextView>(R.id.tvProduct3Price).text.contains("$19.99") }
        assertTrue(activity.find<TextView>(R.id.bBuyCredit).text.contains(activity.find<TextView>(R.id.tvProduct3Price).text))

        activity.find<View>(R.id.bBuyCredit).performClick()
        waitFor("the cancelled payment") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.payment_cancelled) }
        assertFalse(activity.isFinishing)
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
        // A plan bought elsewhere, which the backend holds
        synchronized(backend.store) { backend.store.users[userId.toLong()]!!.add("plans_expiration", obj("pro" to "2099-01-01 00:00:00")) }
        val activity = start(DowngradeActivity::class.java, Intent(app, DowngradeActivity::class.java).putExtra("argFromInApp", true))
        activity.find<View>(R.id.bDowngrade).performClick()
        assertEquals(app.getString(R.string.please_select_a_reason), ShadowToast.getTextOfLatestToast())

        activity.find<View>(R.id.rbTooExpensive).performClick()
        activity.find<View>(R.id.bDowngrade).performClick()
        waitFor("the cancellation") { activity.isFinishing }
        assertEquals(app.getString(R.string.your_subscription_has_been_cancelled), ShadowToast.getTextOfLatestToast())
        assertTrue(synchronized(backend.store) { backend.store.users[userId.toLong()]!!.has("plans_expiration") }.not())
        assertEquals(1, payments("cancellation").size)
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
