package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import app.dialogs.ServerUrls
import app.listeners.ClickListener
import app.network.NetworkResult
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.companyIdForApi
import app.display.gson
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.invitations.R
import org.json.JSONArray

/**
 * The folders of one folder of the user's projects ("argFolderId", 0 for the top level), shown
 * above the projects: open a folder, go back up, add, rename (inline) and delete folders
 * (brand/companies/{c}/designs-folders).
 */
class ProjectFolders : RecyclerListFragment2<ProjectFolder>(), FolderDragListener {

    companion object {
        /** Creates a folder named [name] in [parentFolderId] for [projects], whose list is cached under [cacheKey]. */
        @JvmStatic
        fun createFolder(name: String, projects: UserProjects, parentFolderId: Long, cacheKey: String) =
            UserProjectsFolderNameHandler(parentFolderId, projects, cacheKey).invoke(name)

        /** The folders last fetched for each list, by its parent's hash and cache key: the list reloads only when they change. */
        private val fetched = HashMap<String, String>()
    }

    /** The back row of a folder below the top level. */
    class ParentFolderViewHolder(view: View, folders: ProjectFolders) {
        companion object {
            const val DEFAULT_ID = 0
        }

        init {
            view.visibility = if (folders.folderId != 0L) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tvName)!!.text = folders.arguments?.getString("title")
            view.setOnClickListener(ClickListener(folders, 6))
        }
    }

    /** The list's header row: the way back to the parent folder and the add button. */
    inner class CurrentFolderViewHolder(v: View) : BaseItemHolder(v, false) {
        init {
            ParentFolderViewHolder(v.findViewById(R.id.llParentFolder)!!, this@ProjectFolders)
            v.findViewById<View>(R.id.bAdd)!!.setOnClickListener(ViewClickDispatcher(this@ProjectFolders, 3))
        }

        override fun bindItem(position: Int, item: ProjectFolder) {}
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v, true) {
        @JvmField
        val nameField: EditTextWithOnBack = v.findViewById(R.id.etName)!!
        private val nameView: TextView = v.findViewById(R.id.tvName)!!
        private val bMore: View = v.findViewById(R.id.bMore)!!

        init {
            nameField.onFocusChangeListener = FocusChangeListener(this@ProjectFolders, this, 0)
            bMore.setOnClickListener {
                val position = getValidPosition() ?: return@setOnClickListener
                PopupMenu(it.context, it).apply {
                    inflate(R.menu.brand_kit_element)
                    menu.removeItem(R.id.view)
                    menu.removeItem(R.id.download)
                    menu.removeItem(R.id.remove_background)
                    setOnMenuItemClickListener(CallbackListener(this@ProjectFolders, position, items[position]))
                    show()
                }
            }
        }

        override fun bindItem(position: Int, item: ProjectFolder) {
            nameView.text = item.name
            nameField.setText(item.name)
            setEditMode(false)
        }

        fun setEditMode(editing: Boolean) {
            nameView.visibility = if (editing) View.GONE else View.VISIBLE
            nameField.visibility = if (editing) View.VISIBLE else View.GONE
            if (editing)
                nameField.requestFocus()
        }
    }

    override val screen = Screen.PROJECT_FOLDERS

    /** The folder row a dragged project hovers over. */
    override var dragView: View? = null

    override val recycler get() = this

    val folderId: Long
        get() = arguments?.getLong("argFolderId") ?: 0L

    override val defaultCacheKey: String
        get() = "${Screen.PROJECT_FOLDERS}_${companyIdForApi}_$folderId"

    override val layoutRes: Int
        get() = R.layout.fragment_project_folders

    private var folders: List<ProjectFolder> = emptyList()

    override val itemsCopy: List<ProjectFolder>
        get() = folders

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // A project of the list around is dropped on a folder row here.
        recyclerView.setOnDragListener(FolderDropAndScrollOnDragListener(this))
        fetchFolders()
    }

    override val headerCount get() = 1

    override fun createDefaultViewHolder(v: View, viewType: Int): BaseItemHolder = if (viewType == -1) CurrentFolderViewHolder(v) else ViewHolder(v)

    override fun getLayoutRes(viewType: Int) = if (viewType == -1) R.layout.item_project_current_folder else R.layout.item_folder

    /** Opens the folder tapped. */
    override fun setViewMargin(v: View, position: Int) {
        Event("cmdProjectFolderSelected", data = items[position]).post()
    }

    /** Shows the parent folder. */
    fun goBack() {
        Event("cmdShowParentProjectFolder", number = parentFragment?.hashCode() ?: 0).post()
    }

    /** Loads the folders of [folderId]: each folder names its parent folder in "folder". */
    fun fetchFolders() {
        updateProgress(View.VISIBLE)
        FirestarterK<JSONArray>(activity, "brand/companies/$companyIdForApi/designs-folders", null, ServerUrls.INSTANCE.getBaseUrl()) { result ->
            updateProgress(View.GONE)
            val array = result.result
            if (array == null) {
                showRequestError(this)
                return@FirestarterK
            }
            val wasEmpty = folders.isEmpty()
            folders = (0 until array.length()).map { array.getJSONObject(it) }
                .filter { it.optLong("folder", 0L) == folderId }
                .map { gson.fromJson(it.toString(), ProjectFolder::class.java) }
            setItems(folders)

            val parentHash = parentFragment?.hashCode() ?: 0
            // The list's reload makes this screen anew, which fetches again: the same folders tell nothing new.
            if (fetched.put("${parentHash}_$defaultCacheKey", array.toString()) == array.toString())
                return@FirestarterK
            Event("cmdLoadedProjectFolders", number = parentHash).post()
            if (wasEmpty != folders.isEmpty())
                Event("cmdProjectFoldersEmptyChanged", number = parentHash).post()
        }
    }

    /** Applies a folder rename sent from [holder] once the server took it. */
    fun onFolderRenamed(folder: ProjectFolder, name: String, holder: ViewHolder): (NetworkResult<Any>) -> Unit = { result ->
        updateProgress(View.GONE)
        holder.nameField.isEnabled = true
        if (result.status in 200..299)
            folder.name = name
        else
            showRequestError(this)
        notifyDataChanged()
    }

    /** Creates a folder with the name typed in the add dialog; an error message resource is shown for an empty name. */
    fun onNewFolderName(parentFolderId: Long, cacheKey: String): (String) -> Int? = { name ->
        (parentFragment as? UserProjects)?.let { createFolder(name, it, parentFolderId, cacheKey) }
    }

    /** Deletes [folder] on the server and takes it off the list. */
    fun deleteFolder(folder: ProjectFolder) {
        updateProgress(View.VISIBLE)
        FirestarterK<Any>(activity, "brand/companies/$companyIdForApi/designs-folders/${folder.id}", null,
            ServerUrls.INSTANCE.getBaseUrl(), method = MethodType.DELETE) { result ->
            updateProgress(View.GONE)
            if (result.status in 200..299) {
                folders = folders - folder
                setItems(folders)
                Event("cmdProjectFoldersEmptyChanged", number = parentFragment?.hashCode() ?: 0).post()
            } else
                showRequestError(this)
        }
    }

    fun onEventMainThread(event: Event) {
        if (event.command == "cmdUpdateProjectFolders")
            fetchFolders()
    }
}
