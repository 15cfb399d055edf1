package com.dorderio.app.activity.main

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.work.WorkManager
import backend.membershipOf
import backend.obj
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.allFragments
import com.dorderio.app.clickTextInDialog
import app.listeners2.MediaPickerPagerFragment
import app.ui2.QuickBooksFragment
import com.dorderio.app.fragments.Templates
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.utilities.Utils
import com.dorderio.app.utilities.resetUserData
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Home as a user reaches it: after sign-in, as a guest, its drawer and the upgrade link. */
@RunWith(AppTestRunner::class)
class HomeTest {
    @get:Rule
    val backend = Backend()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun afterSignInTheUpgradeScreenLeadsHomeWithItsTabsAndTemplates() {
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to Utils.digest("secret1"),
            "hash" to "h1", "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        backend.store.memberships.add(membershipOf(1, user, "member"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.etEmail)!!.text = "ann@example.com"
        login.findViewById<TextView>(R.id.etPassword)!!.text = "secret1"
        login.findViewById<TextView>(R.id.bLogin)!!.performClick()
        val next = waitFor("the upgrade screen") { shadowOf(login).nextStartedActivity }
        assertEquals(UpgradeActivity::class.java.name, next.component!!.className)

        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, next).setup().get()
        // Leaving it as back does on a device (Robolectric's back press finishes without the activity's finish())
        upgrade.finish()
        val home = shadowOf(upgrade).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("FreeVersionNotificationWorker").get().size)

        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        val tabs = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!
        assertEquals(app.getString(R.string.templates), tabs.getItem(BottomTab.CREATE.index).getTitle(app))
        val templates = waitFor("templates listed") { allFragments(main).filterIsInstance<Templates>().firstOrNull { it.isVisible && it.itemList.isNotEmpty() } }
        assertTrue(laidOutRows(templates.recyclerView).isNotEmpty())
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
    }

    @Test
    fun aGuestTappingATemplateIsSentToSignIn() {
        app.resetUserData()
        val guest = Robolectric.buildActivity(GuestActivity::class.java).setup().get()
        val templates = waitFor("templates listed") { allFragments(guest).filterIsInstance<Templates>().firstOrNull { it.isVisible && it.itemList.isNotEmpty() } }
        laidOutRows(templates.recyclerView).first().performClick()
        settle()
        assertTrue(clickTextInDialog(app.getString(R.string.sign_up)))
        val next = waitFor("the sign-up") { shadowOf(guest).nextStartedActivity }
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertTrue(backend.store.designs.rows.isEmpty())
    }

    @Test
    fun theDrawersQuickBooksShowsItsScreen() {
        backend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.onNavigationItemSelected(main.navigationDrawer.menu.findItem(R.id.quick_books))
        settle()
        assertTrue(allFragments(main).any { it is QuickBooksFragment && it.isVisible })
    }

    @Test
    fun theDrawerLeavesTheCreateTabWhileItsPreviewsLoad() {
        backend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val templates = waitFor("templates listed") { allFragments(main).filterIsInstance<Templates>().firstOrNull { it.isVisible && it.itemList.isNotEmpty() } }
        laidOutRows(templates.recyclerView)
        // Images from the drawer before the previews of the laid-out templates come back.
        main.onNavigationItemSelected(main.navigationDrawer.menu.findItem(R.id.images))
        settle(3000)
        assertTrue(allFragments(main).any { it is MediaPickerPagerFragment && it.isVisible })
    }

    @Test
    fun theUpgradeLinkOpensTheUpgradeScreen() {
        backend.signIn()
        fun follow(url: String) = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()
        val redirect = follow("https://editor.example/pricing/?upgrade&reason=Newsletter")
        val next = shadowOf(redirect).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, next.component!!.className)
        assertEquals("Newsletter", next.getStringExtra("argReason"))
        // A page of the site the app has no screen for is not taken for a format
        val other = follow("https://editor.example/upgrade")
        assertNull(shadowOf(other).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
