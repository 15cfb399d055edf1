/*
 * Shows another user's profile header above that user's projects, with one button that follows the
 * user, revokes a pending follow request or unfollows. The profile and the first page of projects
 * arrive together from profile/loadmore/ in fetchItems. The reply's content object is kept in
 * Cache.profilesByUserId so that onResume can redraw the header before new data arrives.
 * applyProfileDetails turns that content into profileDetails and followStatus, then
 * populateProfileInfo fills the views and updateProfileActionText labels the button. followStatus
 * is the shared state: the listener from setupProfileAction branches on it, and each follow or
 * unfollow reply writes it back.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.model.updateFollowState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.getUserDetails
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.createAlertCompatForFragment
import com.dorderio.core.util.intoWithViewCallback
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import app.core.CircleTransformation
import com.dorderio.app.utilities.fragmentFollowStatus
import com.dorderio.app.utilities.fragmentUserId
import app.core.isFragmentActive
import app.core.logVerbose
import okhttp3.FormBody
import org.json.JSONObject
import com.dorderio.app.fragments.UserProfile

class FriendProjects : UserProjects(), UserProfile {

    /**
     * Stays empty until getUserId first reads it from the fragment arguments; after that the
     * stored value is returned.
     */
    private var userId = ""

    /**
     * The !! throws when the fragment carries no user id, so this must only run once the arguments
     * are set.
     */
    override fun getUserId(): String {
        if (userId.isEmpty())
            userId = fragmentUserId()!!
        return userId
    }

    /**
     * Holds the inner "profile" object of the last applied content; populateProfileInfo does
     * nothing while it is null.
     */
    var profileDetails: JSONObject? = null
    /**
     * Stays -1 until onCreate reads the fragment's follow status. The click listener ignores any
     * value other than 1, 2 and 3, so the button does nothing until a valid status is known.
     */
    var followStatus = -1

    companion object {
        const val initialIndex = 0

        /**
         * Runs the listener that setupProfileAction put on the profile button; nothing happens
         * when the fragment has no view.
         */
        @JvmStatic
        fun onProfileActionClick(fragment: FriendProjects, view: View) {
            fragment.view?.findViewById<Button?>(R.id.bProfileAction)?.callOnClick()
        }
    }

    override val screen = Screen.FRIEND_PROJECTS

    override val layoutId: Int
        get() = R.layout.fragment_list_and_profile

    override val profileFragment: ScreenFragment
        get() = this

    /**
     * Runs after the base restore so the button exists for setupProfileAction. The user id is
     * stored in Dorderio.pendingDeepLink and onStop clears it.
     */
    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)
        setupProfileAction()
        Dorderio.pendingDeepLink = getUserId()
        logVerbose("setting main activity profile user id: ${getUserId()}")
    }

    override val emptyMessageRes: Int
        get() = super.emptyMessageRes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        followStatus = fragmentFollowStatus()
    }

    /**
     * Applies the cached profile before super.onResume, so the header and button show the last
     * known state at once. Without a cached profile, only the button label is set from
     * followStatus.
     */
    override fun onResume() {
        val oldProfileData = Cache.profilesByUserId.get(getUserId())
        if (oldProfileData != null)
            applyProfileDetails(oldProfileData)
        else updateProfileActionText()

        super.onResume()

        // Redraws only when the profile shown is the signed-in user's own and no refresh is
        // running.
        if (swipeRefreshLayout?.isRefreshing != true && getUserId() == com.dorderio.app.utilities.getUserId())
            populateProfileInfo()
    }

    override fun onStop() {
        super.onStop()

        logVerbose("stopping - erasing profile info")
        // Clears the user id that restoreInstanceState stored.
        Dorderio.pendingDeepLink = ""
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        // Uses the same guard as onResume, and only the profile-changed command triggers the
        // redraw.
        if (swipeRefreshLayout?.isRefreshing != true && getUserId() == com.dorderio.app.utilities.getUserId() && event.command == "cmdNotifyProfileChanged")
            populateProfileInfo()
    }

    // Profile info
    // -----------------------------------------------------------------------------------------------------------------

    val profilePictureView: ImageView?
        get() = view?.findViewById(R.id.ivProfilePicture)

    val profileNameView: TextView?
        get() = view?.findViewById(R.id.tvProfileName)

    val profileDescriptionView: TextView?
        get() = view?.findViewById(R.id.tvProfileDescription)

    /**
     * Points the base class's title view at the country label, so the country text in
     * populateProfileInfo lands there.
     */
    override val titleView: TextView?
        get() = view?.findViewById(R.id.tvProfileCountry)

    /**
     * Takes content from profile/loadmore/ or from updateFollowState; a null argument is ignored.
     */
    fun applyProfileDetails(profileData: JSONObject?) {
        profileData ?: return

        // getJSONObject throws when "profile" is absent.
        this.profileDetails = profileData.getJSONObject("profile")
        populateProfileInfo()

        // Maps the "follow" string to followStatus: "1" gives 3 (unfollow), "0" gives 2
        // (requested), and a missing key or any other value gives 1 (follow).
        followStatus = if (profileData.has("follow") && profileData.getString("follow") == "1")
            3
        else if (profileData.has("follow") && profileData.getString("follow") == "0")
            2
        else
            1

        updateProfileActionText()
    }

    fun populateProfileInfo() {
        profileDetails?.run {
            // optString returns an empty string for a missing key, so an absent field blanks its
            // view instead of failing.
            val name = optString("username")
            val description = optString("about")
            val country = optString("country_id")
            val imageUrl = optString("profile_picture")

            profileNameView?.text = name
            profileDescriptionView?.text = description

            if (!isCompanyFlow) {
                // Country
                titleView?.text = country
                // Shows the raw country_id first, then replaces it with the fetched country's text
                // when the callback runs.
                activity?.fetchCountry(country) {
                    titleView?.text = it.toString()
                }

                // On the user's own profile with no cached user details, fetches them and runs
                // this method again from the callback.
                if (Cache.userDetails == null && getUserId() == com.dorderio.app.utilities.getUserId()) {
                    activity?.getUserDetails {
                        populateProfileInfo()
                    }
                }
            }

            // Profile picture
            val rb = (if (imageUrl.trim().isNotEmpty())
                loadPath(imageUrl)
            else
                loadResource(R.drawable.profile_bike)
            )
                .placeholder(R.drawable.profile_bike_circle)
                .transform(CircleTransformation(getUserId()))

            // The request builder is bound only when the picture view exists. A blank URL falls
            // back to the bundled drawable, and the circle transform is given the user id.
            profilePictureView?.let { rb.intoWithViewCallback(it, it, it) { } }
        }
    }

    fun setupProfileAction() {
        view?.findViewById<Button?>(R.id.bProfileAction)?.setOnClickListener {
            // Clicks act only when isSignInFlowStarted is true and isOfflineWithToast is false.
            if (isSignInFlowStarted && !activity.isOfflineWithToast) when (followStatus) {
                1 -> {
                    setLoadingVisibility(View.VISIBLE)

                    // Status 1 sends a follow request. The callback hides the loader before the
                    // active check, so the loader is cleared even after the fragment has gone.
                    FirestarterK<JSONObject>(
                        context = activity,
                        endpoint = "friends/add",
                        body = FormBody.Builder()
                            .add("id", getUserId())
                            .build(),
                        callback = {
                            setLoadingVisibility(View.GONE)

                            if (isFragmentActive()) {
                                // Success with status false means a request awaits approval (2);
                                // success with status true or absent means the follow took effect
                                // (3). The content from updateFollowState is then applied so the
                                // header and the button agree.
                                if (it.result?.has("success") == true && it.result!!.getBoolean("success")) {
                                    // If status is true, then the user is now friends. If it's false, a follow request was sent.
                                    followStatus = if (it.result?.has("status") == true && !it.result?.getBoolean("status")!!) {
                                        showFragmentToast(R.string.follow_request_sent)
                                        2
                                    } else {
                                        showFragmentToast(R.string.finished)
                                        3
                                    }
                                    applyProfileDetails(updateFollowState(getUserId(), followStatus, false))
                                } else if (it.result?.has("unable") == true && it.result?.getBoolean("unable") == true)
                                    showFragmentToast(it.result!!.getString("message"))
                                else
                                    showRequestError()
                            }
                        }
                    )
                }

                // Status 2 asks before revoking the pending request; "yes" reuses
                // unfollowThisUser, and "no" only closes the dialog.
                2 -> {
                    showAlertWithButtonDescriptions(
                        createAlertCompatForFragment(
                            R.string.you_have_requested_to_follow_this_user_revoke_request_q,
                            R.string.revoke_follow_request_q
                        ) {
                            positiveButton(R.string.yes) { unfollowThisUser() }
                            negativeButton(R.string.no) { }
                        }
                    )
                }

                // Status 3 unfollows with no confirmation.
                3 -> unfollowThisUser()
            }
        }
    }

    // Posts
    // ---------------------------------------------------------------------------------------------

    override fun createProject(dataKey: String, json: JSONObject): Project? = makeProjectFromJson(json)

    /** Loads the user's profile page: their details, kept for [onResume] as Cache.profilesByUserId, and their public projects. */
    override fun fetchItems(refresh: Boolean) {
        val dataKey = defaultCacheKey
        val paginationData = getRecyclerPagination()

        // Adds the viewed user's id to the pagination form; the reply is dropped once the fragment
        // is no longer active.
        FirestarterK<JSONObject>(activity, "profile/loadmore/", paginationForm(refresh).add("id", getUserId()).build()) { response ->
            if (isFragmentActive()) {
                val content = response.result?.optJSONObject("content")

                if (content != null) {
                    // Caches the content before applying it, so onResume can redraw from it later.
                    Cache.profilesByUserId[getUserId()] = content
                    applyProfileDetails(content)

                    // A refresh restarts the count: lastPage 5 becomes 0, then 1. A plain load
                    // turns 5 into 6. Any nonzero morepages keeps paging on.
                    if (refresh) paginationData.lastPage = 0
                    ++paginationData.lastPage
                    paginationData.morePages = response.result!!.optInt("morepages") != 0
                    insertProjects(refresh, dataKey, content.getJSONArray("lstscbook"))
                } else if (isVisibleToUser)
                    showRequestError()

                onRefreshFinished()
            }
        }
    }

    /**
     * The request itself is made in fetchItems, so this only clears the loading state.
     */
    override fun onLoadingStateChanged(refresh: Boolean) {
        clearLoading()
    }

    /**
     * Both the revoke path and the unfollow path use this. Success sets status 1 and applies the
     * content from updateFollowState; any other reply shows the generic error.
     */
    fun unfollowThisUser() {
        setLoadingVisibility(View.VISIBLE)

        FirestarterK<JSONObject>(
            context = activity,
            endpoint = "friends/remove/",
            body = FormBody.Builder()
                .add("id", getUserId())
                .build(),
            callback = {
                setLoadingVisibility(View.GONE)

                if (isFragmentActive()) {
                    if (it.result?.optBoolean("success") == true) {
                        followStatus = 1
                        showFragmentToast(R.string.finished)
                        applyProfileDetails(updateFollowState(getUserId(), followStatus, false))
                    } else {
                        showRequestError()
                    }
                }
            }
        )
    }

    /**
     * Status 2 shows "requested", 3 shows "unfollow", and every other value, including -1, shows
     * "follow".
     */
    fun updateProfileActionText() {
        val actionView = view?.findViewById<TextView?>(R.id.bProfileAction)

        actionView?.setText(
            when (followStatus) {
                2 -> R.string.requested
                3 -> R.string.unfollow
                else -> R.string.follow
            }
        )
    }
}
