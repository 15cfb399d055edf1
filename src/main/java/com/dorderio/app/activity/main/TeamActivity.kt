package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.dialogs.ServerUrls
import app.listeners.DelegatingClickListener
import app.model.TeamMember
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.batchApiRequest
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.fetchMembership
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The members of the user's shared workspaces: invite people by email, revoke invitations, remove
 * members; with "argProject", a switch per member shares that design with them.
 */
class TeamActivity : RecyclerActivity<TeamMember>() {

    companion object {
        /** Fetches the members of the workspaces [ids] in one batch. */
        @JvmStatic
        fun loadWorkspaceUsers(
            activity: TeamActivity, lastErrorStatus: Ref.ObjectRef<Int?>, workspaceUsersLoaded: Ref.BooleanRef,
            sharedWorkspacesLoaded: Ref.BooleanRef, userPermissionsLoaded: Ref.BooleanRef, ids: List<Int>
        ) {
            val workspaceIds = ids.map { it.toLong() }
            activity.batchApiRequest(workspaceIds.map { Triple("brand/companies/$it/memberships", MethodType.GET, null) }) { results, whole ->
                @Suppress("UNCHECKED_CAST")
                WorkspaceUsersBatchHandler(lastErrorStatus, workspaceUsersLoaded, workspaceIds, sharedWorkspacesLoaded, userPermissionsLoaded, activity)
                    .invoke(results as List<app.network.NetworkResult<Any>>, whole as app.network.NetworkResult<Any>)
            }
        }

        /** Shows the members once workspaces, their members and the user's permissions are all in. */
        @JvmStatic
        fun onPartialLoadComplete(
            sharedWorkspacesLoaded: Ref.BooleanRef, workspaceUsersLoaded: Ref.BooleanRef, userPermissionsLoaded: Ref.BooleanRef,
            lastErrorStatus: Ref.ObjectRef<Int?>, activity: TeamActivity
        ) {
            if (!sharedWorkspacesLoaded.element || !workspaceUsersLoaded.element || !userPermissionsLoaded.element)
                return
            activity.setProgressVisibility(View.GONE)
            if (lastErrorStatus.element != null)
                showRequestError(activity)
            activity.members.clear()
            activity.members.addAll(Cache.workspaceUsers.values.flatten())
            activity.setItems(activity.members)
        }

        /** Asks whether to revoke [item]'s invitation. */
        @JvmStatic
        fun revokeInvitation(activity: TeamActivity, item: TeamMember) {
            activity.createAlertCompatWithMessage(item.email ?: "", activity.getString(R.string.are_you_sure_q)) {
                positiveButton(R.string.remove, TeamRevokeConfirmHandler(activity, item))
                negativeButton(android.R.string.cancel) { }
            }.showAlertWithButtonDescriptions()
        }
    }

    /** The invitation form above the list. */
    class AddUserViewHolder(view: View, activity: TeamActivity) {
        @JvmField
        val emailsField: EditText = view.findViewById(R.id.etEmails)!!

        @JvmField
        val inviteButton: View = view.findViewById(R.id.bInvite)!!

        @JvmField
        val progressView: View = view.findViewById(R.id.progressInvite)!!

        private val activity = activity

        init {
            inviteButton.setOnClickListener(DelegatingClickListener(this, activity, 2))
        }

        /** Invites [emails] to the shared workspace [sharedWorkspaceId]. */
        fun inviteUsers(sharedWorkspaceId: Long, permissions: JSONObject, emails: List<String>) {
            activity.batchApiRequest(emails.map { email ->
                Triple("brand/companies/$sharedWorkspaceId/memberships", MethodType.POST, JSONObject().put("email", email).put("permissions", permissions))
            }) { results, whole ->
                @Suppress("UNCHECKED_CAST")
                AddUserInviteResultHandler(this, activity).invoke(results as List<app.network.NetworkResult<JSONObject>>, whole)
            }
        }

        companion object {
            /** Checks the typed emails and invites those who are not members yet. */
            @JvmStatic
            fun onInviteClick(holder: AddUserViewHolder, activity: TeamActivity, view: View) {
                val emails = holder.emailsField.text.split(',', ';', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
                if (emails.isEmpty() || emails.any { !isValidEmail(it) }) {
                    holder.emailsField.error = activity.getString(R.string.please_enter_a_valid_email_address)
                    return
                }
                val workspaceId = Cache.workspaceUsers.keys.firstOrNull()
                if (workspaceId == null) {
                    showRequestError(activity)
                    return
                }
                val memberEmails = activity.members.mapNotNull { it.email }
                holder.progressView.visibility = View.VISIBLE
                activity.fetchMembership(workspaceId.toInt()) { result, data ->
                    if (result.result == null)
                        AddUserLoadResultHandler(activity, holder).invoke(result)
                    else
                        AddUserWorkspaceResultHandler(holder, workspaceId, emails.filter { it !in memberEmails }, activity).invoke(result, data ?: emptyMap<String, Collection<String>>())
                }
            }
        }
    }

    inner class ViewHolder(v: View) : RecyclerActivityViewHolder(v, true) {
        private val name: TextView = v.findViewById(R.id.tvName)!!
        private val email: TextView = v.findViewById(R.id.tvEmail)!!
        private val picture: ImageView = v.findViewById(R.id.ivProfilePicture)!!

        @JvmField
        val sharedCheckBox: CompoundButton = v.findViewById(R.id.sShared)!!

        init {
            setOnPositionClickListener(v, TeamMemberClickHandler(this@TeamActivity))
        }

        override fun bindItem(position: Int, item: TeamMember) {
            name.text = item.nickname ?: item.email
            email.text = item.email
            loadImageUrl(item.profilePicture, picture, modification = { it.fit().centerCrop() })
            val project = project
            sharedCheckBox.visibility = if (project != null && item.isShareable) View.VISIBLE else View.GONE
            sharedCheckBox.setOnCheckedChangeListener(null)
            sharedCheckBox.isChecked = project != null && item.getPermission(project) != null
            if (project != null)
                sharedCheckBox.setOnCheckedChangeListener(CheckedChangeListener(this, project, this@TeamActivity, 0))
        }
    }

    @JvmField
    val members = mutableListOf<TeamMember>()

    var project: Project? = null

    override val layoutId: Int
        get() = R.layout.activity_team

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setTitle(R.string.team)
        project = intent.extras?.getJsonExtra("argProject", object : TypeToken<Project>() {})
        AddUserViewHolder(findViewById(R.id.llAddUser)!!, this)
        loadTeam()
    }

    override fun createDefaultViewHolder(view: View, viewType: Int): RecyclerViewHolder<TeamMember> = ViewHolder(view)

    override fun getLayoutRes(position: Int) = R.layout.item_team_member

    override fun markLoaded() = Unit

    /** Loads the shared workspaces, their members and the user's permissions. */
    fun loadTeam() {
        setProgressVisibility(View.VISIBLE)
        val lastErrorStatus = Ref.ObjectRef<Int?>()
        val sharedWorkspacesLoaded = Ref.BooleanRef()
        val workspaceUsersLoaded = Ref.BooleanRef()
        val userPermissionsLoaded = Ref.BooleanRef()

        fetchMembership(com.dorderio.app.utilities.activeCompanyId) { result, _ ->
            if (result.result == null)
                lastErrorStatus.element = result.status
            userPermissionsLoaded.element = true
            onPartialLoadComplete(sharedWorkspacesLoaded, workspaceUsersLoaded, userPermissionsLoaded, lastErrorStatus, this)
        }
        val onCompanies = RefreshFromNetworkHandler(sharedWorkspacesLoaded, this, lastErrorStatus, workspaceUsersLoaded, userPermissionsLoaded)
        fetchCompanies(false) { success, status, companies -> onCompanies(success, status, companies ?: emptyList<Any>()) }
    }

    fun reloadFromStart(delay: Long) {
        recyclerView.postDelayed({ loadTeam() }, delay)
    }

    override fun refreshAdapter() {
        members.clear()
        members.addAll(Cache.workspaceUsers.values.flatten())
        setItems(members)
    }

    /** Revokes [item]'s invitation or membership. */
    fun revokeInvitation(item: TeamMember) {
        FirestarterK<JSONObject>(this, "brand/companies/${item.id}/memberships/${item.serverId}", null, ServerUrls.INSTANCE.apiBaseUrl(),
            method = MethodType.DELETE, callback = TeamActivityRevokeInvitation(item, this))
    }
}
