package com.dorderio.app.activity.main

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.long
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.utilities.fetchConfig
import com.dorderio.app.waitFor
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A stock image placed in a design needs a licence, paid with the user's credits or by card (declined here). */
@RunWith(AppTestRunner::class)
class MediaLicensePaymentActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    /** A stock image of [collection] as the stock search gives it, priced by [priceCode] or, without one, by its collection. */
    private fun stockImage(collection: String, priceCode: String? = null) = Media(Media.typeOnlineUrl).apply {
        val result = JSONObject().put("id", "1001").put("provider", "sstk").put("collection", collection).put("type", "image")
            .put("marketplace", JSONObject().put("one_off", "sstk-1001").put("price_code", priceCode))
        provider = "sstk"
        this.collection = collection
        this.priceCode = priceCode
        contentType = "image"
        description = "Beach at dawn"
        versions = mutableListOf(MarketplaceItem.Version("mobile", "${backend.url}stock/1001.jpg", 600f, 400f))
        thumbUrl = versions!!.first().url
        url = thumbUrl
        mediaId = "sstk-1001"
        setPurchaseData(result)
    }

    /** The payment screen as the stock picker opens it for [item], with the app's settings that the picker loaded. */
    private fun licensePayment(item: Media): MediaLicensePaymentActivity {
        app.fetchConfig { }
        waitFor("the settings") { Dorderio.config != null }
        val intent = Intent(app, MediaLicensePaymentActivity::class.java).putExtra("item", item.toJsonString())
            .putExtra("argMediaPickingFlow", MediaPickingFlow.values().first().name).putExtra("argTransitionName", "stock_0")
        return Robolectric.buildActivity(MediaLicensePaymentActivity::class.java, intent).setup().get()
    }

    private fun texts(view: View): String = when {
        view is TextView && view.isShown -> view.text.toString() + "\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private fun dialogsText(): String = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).joinToString("") { texts(it.window!!.decorView) }

    @Test
    fun aLicenceIsPaidWithTheUsersCredits() {
        val user = backend.signIn("credit" to 3)
        val activity = licensePayment(stockImage("standard"))
        val order = activity.findViewById<TextView>(R.id.bOrder)
        waitFor("the credits") { activity.findViewById<TextView>(R.id.tvAvailableCredits).text.contains("3") }
        assertEquals(app.getString(R.string.use_credit), order.text.toString())

        order.performClick()
        waitFor("the licence") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(app.getString(R.string.added_to_brand_kit), ShadowToast.getTextOfLatestToast())
        synchronized(backend.store) {
            assertEquals(2L, user.long("credit"))
            assertEquals("sstk-1001", backend.store.requests.filter { it.str("kind") == "licence" }.single().str("licence_id"))
        }
    }

    @Test
    fun aLicencePaidByCardIsDeclined() {
        val user = backend.signIn("credit" to 3)
        val activity = licensePayment(stockImage("premium", priceCode = "sstk_single"))
        // Google Pay is not ready here, so the card form is the way to pay.
        waitFor("the card form") { activity.findViewById<View>(R.id.cardInput).isShown }
        activity.findViewById<EditText>(R.id.et_card_number).setText("4242424242424242")
        activity.findViewById<EditText>(R.id.et_expiry).setText("12/40")
        activity.findViewById<EditText>(R.id.et_cvc).setText("123")
        activity.findViewById<View>(R.id.bOrder).performClick()
        waitFor("the decline") { dialogsText().contains("Your card was declined.") }
        assertFalse(activity.isFinishing)
        synchronized(backend.store) {
            assertEquals(3L, user.long("credit"))
            assertTrue(backend.store.requests.filter { it.str("kind") == "licence" }.isEmpty())
            assertEquals("declined", backend.store.requests.filter { it.str("kind") == "card_payment" }.single().str("status"))
        }
    }
}
