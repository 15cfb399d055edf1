/*
 * Lets the user choose which social accounts a scheduled post targets and hands the chosen set
 * back to the caller. onCreate reads the post from the "item" extra and the earlier selection from
 * saved state or the intent, before the base class's onCreate runs. Row clicks toggle accounts in
 * selectedTargets, and "cmdSocialTargetsAddedOrUpdated" events add newly connected accounts as
 * already selected. finish returns the selection as JSON under "TARGETS" with RESULT_OK, and
 * onSaveInstanceState keeps it across recreation.
 */
package com.dorderio.app.activity.main

import app.callbacks2.Analytics
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getSocialTargets
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.app.utilities.tintDrawableOrDefault
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getJsonExtraFromIntent
import com.dorderio.core.util.putJsonExtraTyped
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.toJsonWithType
import com.dorderio.core.util.withPlaceholderAndError
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.core.AppLogger
import app.core.CircleTransformation
import app.display.ResourceHelper
import kotlinx.android.synthetic.main.activity_social_target_picker.*
import app.model.ScheduledPost
import app.model.SocialAccount
import app.display.setTextResource

class SocialTargetPickerActivity : RecyclerActivity<SocialAccount>() {

    /**
     * The post parsed from the "item" extra; its targets feed itemsCopy, and when it is null only
     * the known targets are listed.
     */
    var socialAccount: ScheduledPost? = null

    /**
     * After the items are replaced, the two labels and the list are hidden together when there is
     * nothing to show and shown otherwise; requestLayout makes the list measure itself again.
     */
    override fun setCachedItems(collection: Collection<SocialAccount>?) {
        setItems(collection)

        if (isEmpty) {
            tvSelectedAccounts.visibility = View.GONE
            tvMoreOptions.visibility = View.GONE
            recyclerView.visibility = View.GONE
        } else {
            tvSelectedAccounts.visibility = View.VISIBLE
            tvMoreOptions.visibility = View.VISIBLE
            recyclerView.visibility = View.VISIBLE
        }

        recyclerView.requestLayout()
    }

    override val layoutId = R.layout.activity_social_target_picker

    /**
     * Every row uses the same layout, whatever viewType is.
     */
    override fun getLayoutRes(viewType: Int) = R.layout.item_social_page_full

    override val shouldNotifyData = false

    override val isLoading = false

    override val hasHeader = false

    override fun markLoaded() = Unit

    /**
     * Only selected accounts count as visible; position indexes items, not the adapter.
     */
    override fun isPositionVisible(position: Int) = selectedTargets.contains(items[position])

    /**
     * Rebuilds the views and scroll listener, then passes recyclerView to
     * socialAccounts.socialAccountList.
     */
    override fun onRestoreState(savedInstanceState: Bundle?) {
        onViewCreated(savedInstanceState)
        setupScrollListener()

        socialAccounts.socialAccountList.set(recyclerView)
    }

    override fun createDefaultViewHolder(v: View, type: Int) = ViewHolder(v)

    // Targets of the post plus all known ones, limited to networks that support scheduling
    override val itemsCopy get() =
        ((socialAccount?.targets ?: mutableSetOf()) + getSocialTargets())
            .toList().filter { it.app.isSchedulingEnabled }

    /**
     * Membership uses SocialAccount equality, so a click on an equal instance deselects it.
     */
    val selectedTargets = mutableSetOf<SocialAccount>()

    inner class ViewHolder(v: View) : RecyclerActivityViewHolder(v, true) {
        val selectedIcon = v.findViewById<ImageView>(R.id.ivSelected)
        val imageView = v.findViewById<ImageView>(R.id.ivImage)
        val ivNetwork = v.findViewById<ImageView>(R.id.ivNetwork)
        val networkLabel = v.findViewById<TextView>(R.id.tvNetwork)
        val nameLabel = v.findViewById<TextView>(R.id.tvName)

        override fun bindItem(position: Int, item: SocialAccount) {
            // The check mark follows selectedTargets, which is why onItemClick refreshes the row
            // after every toggle.
            selectedIcon.visibility = if (selectedTargets.contains(item)) View.VISIBLE else View.GONE

            if (item.app.hasProfiles || item.app.isFacebook) {
                loadImageUrl(item.photoUrl, imageView,
                    modification = { it.fit().centerCrop().transform(CircleTransformation("network")).withPlaceholderAndError(R.drawable.profile_bike_circle) })

                nameLabel.text = item.name
            }
            else {
                // Pending loads are cancelled first so that a recycled row's earlier photo request
                // cannot replace the tinted icon.
                cancelImageLoading(imageView)
                imageView.setImageDrawable(AppLogger
                    .tintDrawable(ResourceHelper.loadDrawable(this@SocialTargetPickerActivity, R.drawable.ic_notifications_24dp),
                        ResourceHelper.loadColor(this@SocialTargetPickerActivity, R.color.iconInactive)))
                nameLabel.setTextResource(R.string.reminders)
            }

            ivNetwork.setImageResource(item.app.monochromaticIcon)

            // The badge background is tinted with the network's own color.
            ivNetwork.background.tintDrawableOrDefault(ResourceHelper.loadColor(this@SocialTargetPickerActivity, item.app.colorId), 0, true)

            // Facebook pages get a fixed label; every other account shows its own networkLabel.
            if (item.app == App.FACEBOOK && item.isPage)
                networkLabel.setTextResource(R.string.facebook_page)
            else
                networkLabel.text = item.networkLabel
        }
    }

    override fun onItemClick(v: View, position: Int) {
        val account = items[position]

        // remove returns true when the account was selected, which deselects it; otherwise the
        // account is added.
        if (!selectedTargets.remove(account)) {
            // LinkedIn pages can't be selected, explain why instead
            if (account.app == App.LINKEDIN && account.isPage) {
                alertCompat(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc,
                    R.string.sorry) {
                    positiveButton(android.R.string.ok) { }
                    Analytics.logSimpleEvent("LinkedIn company page blocked")
                }.showAlertWithButtonDescriptions()
            } else {
                selectedTargets += account
            }
        }

        // The row is redrawn whether the account was selected, deselected or refused; the list
        // index is converted to an adapter position first.
        notifyItemChanged(toAdapterPosition(position))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code, result code and intent are re-posted as an Event, so subscribers can
        // act on results returned to this activity.
        Event("cmdSchedulerOnActivityResult", number = requestCode, data = resultCode, extra = data).post(0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        socialAccount = intent.extras?.getJsonExtraFromBundle("item", object : TypeToken<ScheduledPost>() {})

        // Saved state takes priority over the intent extra, and an empty set is used when both are
        // absent.
        selectedTargets += (savedInstanceState?.getJsonExtraFromBundle("TARGETS", object : TypeToken<Set<SocialAccount>>() {})?:
                intent.getJsonExtraFromIntent("TARGETS", object : TypeToken<Collection<SocialAccount>>() {}) ?: emptySet())

        super.onCreate(savedInstanceState)

        setTitle(R.string.social_accounts)

        // The picker fragment is added only on first creation, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null)
            addFragment(Screen.NETWORK_PICKER, R.id.container)
    }

    /**
     * Every exit, back press included, reports RESULT_OK with the current selection.
     */
    override fun finish() {
        val data = Intent()

        data.putExtra("TARGETS", selectedTargets.toJsonWithType(object : TypeToken<MutableSet<SocialAccount>>() {}))

        setResult(Activity.RESULT_OK, data)

        super.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putJsonExtraTyped("TARGETS", selectedTargets, object : TypeToken<Set<SocialAccount>>() {})
    }

    /**
     * event.data holds new accounts and event.extra holds changed ones; both are selected, and
     * changed ones replace equal list items. The list, if empty, is shown before addItems, because
     * isEmpty is read first: with an empty list and added [A], the views appear, then A is
     * appended already checked.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdSocialTargetsAddedOrUpdated") {
            @Suppress("UNCHECKED_CAST")
            val added = event.data as List<SocialAccount>

            @Suppress("UNCHECKED_CAST")
            val updated = event.extra as List<SocialAccount>

            selectedTargets += added
            selectedTargets += updated

            for (item in updated) {
                replaceItemWhere(item) { it == item }
            }

            if (isEmpty && added.isNotEmpty()) {
                tvSelectedAccounts.visibility = View.VISIBLE
                tvMoreOptions.visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
            }

            addItems(added)

            recyclerView.requestLayout()
        }
    }

}
