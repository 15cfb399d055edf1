/*
 * Lists earlier saved versions of the project page that is open in the editor, and asks the editor
 * to apply one. onCreate reads the project and the 1-based page number from the arguments.
 * refreshFromNetwork fetches that page's versions and caches them, and each row loads a preview
 * image whose URL comes from the app config mapping and the version's preview name. setViewMargin,
 * given a row position, posts cmdApplyVersion for that version and closes the pull-out.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.loadPagePreview
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.versionHistory
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.display.dpToPx
import app.display.dpToPxInt
import app.editor.NestedScrollRecyclerFragment
import app.model.DocumentVersion
import app.dialogs.Hosts as ServerUrls
import org.json.JSONArray
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.core.argumentsOf
import app.core.logError

class PullOutHistory : NestedScrollRecyclerFragment<DocumentVersion>() {
    override val screen = Screen.PULL_OUT_HISTORY
    override val layoutRes = R.layout.fragment_pull_out_history
    override val emptyMessageRes = R.string.previous_versions_of_your_design_will_appear_here

    /**
     * The column count depends on layout: grid uses 4 when wide and 3 otherwise, tablet uses 3 or
     * 2, and anything else uses 2 or 1.
     */
    override val spanCount: Int
        get() = when {
            isGrid -> when {
                isWide -> 4
                else -> 3
            }
            isTablet -> when {
                isWide -> 3
                else -> 2
            }
            else -> when {
                isWide -> 2
                else -> 1
            }
        }
    override val isStaggered = true
    override val isPaginationEnabled = false
    /**
     * An empty list counts as loading, so loading is reported until at least one version has been
     * cached.
     */
    override val isLoading: Boolean
        get() = items.isEmpty()
    val titleView: TextView?
        get() = view?.findViewById(R.id.tvTitle)

    inner class ViewHolder(v: View) : BaseItemHolder(v, true) {
        val coverView = v.findViewById<ImageView>(R.id.ivCover)!!
        val ageView = v.findViewById<TextView>(R.id.tvAge)!!

        override fun bindItem(position: Int, item: DocumentVersion) {
            whenLaidOut(position) {
                // The URL is the mapping chosen by the last dot-separated part of masterBucket,
                // formatted with the server domain and cut after its last '/', followed by
                // previewName with spaces turned into %20.
                loadImageUrl("${AppConfig.mappings.getValue(project.masterBucket.split('.').last()).format(ServerUrls.domain).replaceAfterLast('/', "")}${item.previewName.replace(" ", "%20")}", coverView, modification = { creator ->
                    // Preview width: two fifths of the list's inner width, spacing included
                    val spacing = dpToPx(8f)
                    val width = (recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight - spacing) * 2 / 5 + spacing
                    val history = this as PullOutHistory
                    creator.loadPagePreview(history.project.pages[history.currentPage - 1], this, scaleToWidthPx = width.toInt())
                })
            }

            ageView.text = item.timeAgoText
        }
    }

    /**
     * Set in onCreate, falling back to an empty Project when the argument is missing; an empty
     * page list then sends refreshFromNetwork into its error branch.
     */
    lateinit var project: Project

    // Arguments

    private var currentPage = 1

    // Event handlers

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        versionHistory.versionList.set(recyclerView)
        // Adds 4dp of padding on every side of the list; the preview width calculation subtracts
        // the side padding.
        val padding = dpToPxInt(4)
        recyclerView.setPadding(padding, padding, padding, padding)

        val tvTitle = view?.findViewById<com.dorderio.core.view.TextView>(R.id.tvTitle)!!
        tvTitle.text = tvTitle.trimmedText.toLowerCaseLocale()
    }

    override fun createDefaultViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun getLayoutRes(viewType: Int) = R.layout.item_version

    override fun setViewMargin(v: View, position: Int) {
        Analytics.logSimpleEvent("Apply version")

        Event("cmdApplyVersion", items[position].versionId).post(0)

        close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        project = arguments?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()
        // The page number is 1-based and defaults to the first page; project.pages is read at
        // currentPage - 1.
        currentPage = argumentsOf.getInt("argEditorCurrentPage", 1)
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        if (event.command == "cmdNotifyProUnlocked")
            // Rebinds the rows once pro is unlocked.
            notifyDataChanged()
    }

    override fun refreshFromNetwork() {
        // A page number past the end, such as 3 on a two-page project, shows a toast, logs the
        // error and closes after 100 ms instead of sending a request.
        if (currentPage > project.pages.size) {
            showFragmentToast(R.string.terrible_failure)
            logError(Exception("Invalid current page for design history: $currentPage > ${project.pages.size}"))

            runAfterDelay(100L) { close() }
        } else {
            // Requests versions for the project's encoded id and the current page's id. A null
            // result shows a request error, a failed parse caches an empty list, and clearLoading
            // runs in either case.
            FirestarterK<JSONArray>(activity, "api/page/versions?scrapbook_id=${project.encodedId}&design=${project.pages[currentPage - 1].id}") {
                it.result?.let { response ->
                    val castToList: List<DocumentVersion>? = response.toString().fromJson(object : TypeToken<List<DocumentVersion>>() {})
                    setCachedItems(castToList ?: emptyList())
                } ?: showRequestError()

                clearLoading()
            }
        }
    }
}
