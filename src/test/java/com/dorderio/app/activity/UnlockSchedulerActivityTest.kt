package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The unlock screen, which the locked "My posts" opens (request 6003), offers the upgrade
 * screen and waits for its answer, which it hands back.
 */
@RunWith(AppTestRunner::class)
class UnlockSchedulerActivityTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun opensTheUpgradeAndHandsBackItsAnswer() {
        backend.signIn()
        // A user without the scheduling plan opens My posts from the drawer of home: it has no posts and opens the unlock screen.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.onNavigationItemSelected(home.menuItemFor(DrawerItem.SCHEDULE)!!)
        val unlock = waitFor("the unlock screen") { shadowOf(home).nextStartedActivityForResult }
        assertEquals(UnlockSchedulerActivity::class.java.name to 6003, unlock.intent.component?.className to unlock.requestCode)
        val screen = Robolectric.buildActivity(UnlockSchedulerActivity::class.java, unlock.intent).setup().get()
        screen.findViewById<View>(R.id.bUpgrade).performClick()
        val upgrade = shadowOf(screen).nextStartedActivityForResult
        assertEquals(UpgradeActivity::class.java.name to 1122, upgrade.intent.component?.className to upgrade.requestCode)

        // Nothing is bought here: the upgrade screen answers "cancelled", which goes back to the tab.
        shadowOf(screen).receiveResult(upgrade.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
