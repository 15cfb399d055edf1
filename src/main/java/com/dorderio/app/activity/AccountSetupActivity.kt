/*
 * Hosts the account setup flow in a container with a transparent toolbar and a skip menu, and
 * opens the user-type setup screen on a fresh start. The Next button clears nextEnabled and then
 * starts setup. That same flag is what isSetupNeeded reports and what setLoading writes. Events
 * addressed by this instance's hashCode turn the Next button on or off, and the back stack depth
 * decides whether the up arrow shows.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.callbacks2.AppConfig
import app.listeners.ClickListener
import com.dorderio.app.Screen
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getUserFirstName
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.onLayoutChanged
import com.dorderio.invitations.R
import app.display.getStringWithArgs
import app.display.string
import kotlinx.android.synthetic.main.activity_account_setup.*

class AccountSetupActivity : ContainerActivity(), AccountSetupBase {

    // region PROPERTIES

    override val layoutId: Int
        get() = R.layout.activity_account_setup

    override val menuId: Int
        get() = R.menu.skip

    override val toolbarActivity: ToolbarActivity?
        get() = this

    override val fragment: Fragment?
        get() = null

    override val toolbarMode: ToolbarMode
        get() = ToolbarMode.TRANSPARENT_TOOLBAR

    // Intentionally does nothing for this screen
    override fun setupToolbar() {
    }

    override fun onCreateView(b: Bundle?) {
        // The layout tag picks the title resource: a tag equal to the single_line string uses the
        // one-line welcome, and any other tag, or none, uses the split-lines variant.
        tvTitle.text = getStringWithArgs(
            if (tvTitle.tag == string(R.string.single_line))
                R.string.welcome_s
            else
                R.string.welcome_s_split_lines,
            getUserFirstName()
        )

        tvMessage.text = getStringWithArgs(R.string.customize_s_to_your_needs_by_answering_a_few_questions, AppConfig.appName)

        bNext.setOnClickListener {
            // Cleared before startSetup, so isSetupNeeded returns false from this click onward.
            nextEnabled = false

            startSetup()
            ClickListener(this, 0).onClick(it)
        }

        // Keep the fragment container above the button bar
        llButtons.onLayoutChanged { v ->
            (container.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = v.height
            // requestLayout applies the new margin, which equals the button bar's height: a bar
            // 120 px tall leaves 120 px below the container.
            container.requestLayout()
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // The up arrow shows only while a fragment is on the back stack; zero entries hide it.
        supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // screen that was already shown.
        if (savedInstanceState == null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            startScreen(Screen.SETUP_USER_TYPE)
        }
    }

    var nextEnabled = true

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSetNextEnabled" -> {
                // The number field carries the target activity's hashCode, so other instances
                // ignore the event; a null flag counts as false and disables the button.
                if (event.number == hashCode())
                    bNext.isEnabled = event.flag == true
            }
        }
    }

    override fun setLoading(loading: Boolean) {
        nextEnabled = loading
    }

    override fun isSetupNeeded(): Boolean = nextEnabled

    override fun finishSetup() = Unit

    // endregion


    // region CALLBACKS

    override fun finish() {
        // finishSetup runs on every finish path; the skip item calls super.finish directly, so it
        // does not run twice.
        finishSetup()
        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.skip) {
            finishSetup()
            super.finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // endregion
}
