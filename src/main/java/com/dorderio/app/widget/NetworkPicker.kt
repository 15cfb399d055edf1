/*
 * Lists the networks a post can be scheduled to and walks the user through adding an account for
 * the tapped one. A tap opens a dialog, kept in the dialog field, but only in company flow or once
 * unlocked; otherwise it shows an upgrade prompt. The dialog's login button calls authenticate
 * from SocialNetworkAuthenticator. A single authenticated account is passed on through
 * onAccountsLoaded, and onTargetsChanged posts the result, shows toasts and closes the same
 * dialog. Facebook login results reach the callback manager either through onActivityResult or
 * through a "cmdSchedulerOnActivityResult" event, and the manager is unregistered in onDestroy.
 */
package com.dorderio.app.widget

import app.callbacks2.Analytics
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialNetworkAuthenticator
import com.dorderio.app.utilities.forwardActivityResult
import com.dorderio.app.utilities.getSocialTargets
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isSompUnlocked
import com.dorderio.app.utilities.showUpgradePrompt
import com.dorderio.app.utilities.unregisterFbCallback
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateFragmentLayout
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import com.facebook.CallbackManager
import com.google.android.material.button.MaterialButton
import app.display.applyTint
import app.display.dpToPxInt
import app.display.getFragmentColor
import app.display.getStringRes
import app.display.getStringWithArgs
import app.display.getViewColor
import app.model.SocialAccount
import com.dorderio.core.util.setBottomPadding
import app.display.setImageIcon
import app.display.setTextRes

class NetworkPicker : RecyclerListFragment2<App>(), SocialNetworkAuthenticator {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override val screen = Screen.NETWORK_PICKER
    override val isLoading: Boolean
        get() = false

    /**
     * One manager per fragment instance. It is exposed through getCallbackManager, receives
     * forwarded activity results and is unregistered in onDestroy.
     */
    private val fbCallbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun getCallbackManager() = fbCallbackManager

    override val layoutRes = R.layout.fragment_wrap_content_static_list

    override fun getItemLayoutRes(viewType: Int) = R.layout.item_network

    /**
     * A network must have scheduling enabled. If it has profiles or is Facebook it is always
     * listed; otherwise it is listed only while no existing social target uses it, so it
     * disappears once added.
     */
    override val itemsCopy: List<App>
        get() = App.values().filter {
            it.isSchedulingEnabled &&
                    (it.hasProfiles || it.isFacebook || getSocialTargets().none { target -> target.network == it })
        }

    override fun refreshFromNetwork() {}

    override fun setViewMargin(view: View, tag: Int) {
        val app = items[tag]

        // The add-network dialog is built only in company flow or when unlocked; every other tap
        // ends in the upgrade prompt.
        if (isCompanyFlow() || isSompUnlocked()) {
            val v = inflateFragmentLayout(R.layout.dialog_add_network)
            val bLogin = v.findViewById<MaterialButton>(R.id.bLogin)
            val cbFollow = v.findViewById<CompoundButton>(R.id.cbFollow)
            val progressMain = v.findViewById<View>(R.id.progressMain)
            socialAccounts.button.signIn.set(bLogin)
            socialAccounts.checkBox.follow.set(cbFollow)

            bLogin.applyTint(view.getViewColor(app.colorId))

            if (app.hasProfiles || app.isFacebook)
                // Reuses a library sign-in label and swaps the word "Google" for the network
                // title.
                bLogin.text = getStringRes(com.stripe.android.R.string.common_signin_button_text_long).replace("Google", app.title)
            else
                bLogin.setText(R.string.add_reminders)

            cbFollow.text = getStringWithArgs(R.string.follow_s1_on_s2, "ExampleApp", app.title)

            // The follow option is offered only for Twitter. The hidden box is still read at
            // login, so for other networks authenticate gets the box's layout state.
            if (app != App.TWITTER)
                cbFollow.setVisibility(View.GONE)

            v.findViewById<TextView>(R.id.tvMessage).text = if (app.hasProfiles || app.isFacebook) {
                getStringWithArgs(R.string.to_schedule_a_post_on_s1_you_must_first_authorize_s2_to_access_your_account, app.title, "ExampleApp")
            } else {
                getStringWithArgs(R.string.schedule_notifications_reminding_you_to_send_your_prepared_post_to_s1_etc, app.title)
            }

            // && binds tighter than ||, so this is (no profiles and Facebook) or LinkedIn. Inside,
            // the Facebook case is checked first to pick the notice text.
            if (app.hasProfiles.not() && app.isFacebook || app == App.LINKEDIN) {
                v.findViewById<TextView>(R.id.tvProfilePostsNotAllowed).apply {
                    if (app.hasProfiles.not() && app.isFacebook)
                        text = getStringWithArgs(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile, app.title)
                    else
                        setText(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc)
                    visibility = View.VISIBLE
                }
            }

            bLogin.setIconResource(app.icon)

            // Kept in the field so setLoadingVisibility and onTargetsChanged can reach the open
            // dialog. A later tap replaces the reference.
            dialog = alertCompatCustom(app.addTextRes, v) {
                negativeButton(android.R.string.cancel) { }
            }.showAlertWithButtonDescriptions()

            bLogin.setOnClickListener {
                // The spinner appears at once; setLoadingVisibility finds the same progressMain id
                // in the stored dialog to change it later.
                progressMain.visibility = View.VISIBLE
                authenticate(app, cbFollow.isChecked)
            }
        } else {
            showUpgradePrompt("Schedule post", activity)
        }
    }

    override fun restoreInstanceState(bundle: Bundle?) {
        onViewCreated(bundle)

        // The scroll listener is attached only when the fragment is currently shown.
        if (shown)
            setupScrollListener()

        recyclerView.setBottomPadding(8.dpToPxInt())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on to the Facebook callback manager after the default handling.
        forwardActivityResult(callbackManager, requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Unregisters the Facebook callback before the fragment is torn down.
        unregisterFbCallback(callbackManager)
        super.onDestroy()
    }

    override fun onEventMainThread(event: Event) {
        // Any command not handled here goes to the interface's default handler. For
        // "cmdSchedulerOnActivityResult", number is the request code, data must be the Int result
        // code and extra the optional Intent, and it is fed through onActivityResult so the same
        // forwarding applies.
        when (event.command) {
            "cmdNotifyProUnlocked" -> refreshAdapter()
            "cmdSchedulerOnActivityResult" -> onActivityResult(event.number, event.data as Int, event.extra as? Intent)
            else -> super<SocialNetworkAuthenticator>.onEventMainThread(event)
        }
    }

    override fun onTargetsChanged(
        additions: List<SocialAccount>,
        duplicates: List<SocialAccount>
    ) {
        // Posts both lists so other screens can update their target lists.
        Event(
            "cmdSocialTargetsAddedOrUpdated",
            data = additions,
            extra = duplicates
        ).post(0L)

        // Analytics and the "added" toast only apply to networks with profiles or Facebook;
        // additions on other networks stay silent here.
        additions.forEach {
            if (it.network.hasProfiles || it.network.isFacebook) {
                Analytics.logEvent("Added scheduler target", mapOf("network" to it.networkLabel))
                showFragmentToast(getStringWithArgs(R.string.added_s1_from_s2, it.name, it.networkLabel))
            }
        }

        duplicates.forEach {
            if (it.network.hasProfiles || it.network.isFacebook)
                showFragmentToast(getStringWithArgs(R.string.s1_from_s2_already_added, it.name, it.networkLabel))
        }

        // Closes the add-network dialog once the targets have been processed.
        dialog?.dismissSafely()
    }

    override fun onAccountAuthenticated(account: SocialAccount) {
        // Wraps the single account in a list so it goes through the same list-based path as bulk
        // loads.
        onAccountsLoaded(listOf(account))
    }

    // DIALOG ----------------------------------------------------------------------------------------

    private var dialog: Dialog? = null

    override fun setLoadingVisibility(visibility: Int) {
        // Does nothing when no dialog has been opened yet.
        dialog?.let { it.findViewById<View>(R.id.progressMain).setVisibilityOverridable(visibility) }
    }

    // ---------------------------------------------------------------------------------------------

    override fun createDefaultViewHolder(view: View, viewType: Int) = NetworkViewHolder(view)

    // ViewHolder ----------------------------------------------------------------------------------

    inner class NetworkViewHolder(v: View) : BaseItemHolder(v, true) {

        private val lockIcon = v.findViewById<ImageView>(R.id.ivLock)
        private val networkIcon = v.findViewById<ImageView>(R.id.ivNetwork)
        private val networkName = v.findViewById<TextView>(R.id.tvNetwork)
        private val actionText = v.findViewById<TextView>(R.id.tvActionText)

        override fun bindItem(position: Int, item: App) {
            // Registers the row under the test key for one of five known networks; any other
            // network clears a key left over from a recycled row.
            when (item) {
                App.INSTAGRAM -> socialAccounts.button.instagram
                App.FACEBOOK -> socialAccounts.button.facebook
                App.TWITTER -> socialAccounts.button.twitter
                App.PINTEREST -> socialAccounts.button.pinterest
                App.LINKEDIN -> socialAccounts.button.linkedIn
                else -> null
            }?.set(itemView) ?: itemView.resetTestKey()

            // The lock shows whenever the feature is not unlocked.
            lockIcon.visibility = if (isSompUnlocked()) View.GONE else View.VISIBLE
            networkIcon.setImageIcon(item.monochromaticIcon)
            networkIcon.applyTint(getFragmentColor(item.colorId))
            networkName.text = item.title
            actionText.setTextRes(item.addTextRes)
        }

    }

}
