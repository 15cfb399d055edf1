/*
 * Shows the scheduled posts passed in the launching intent, each beside the current version of its
 * project page, and lets the user choose per post whether to take the new design. Each choice
 * lives in useNewVersion at the item's position, is saved across recreation, and is flipped by the
 * row's apply button, which also rebinds the row and relabels the submit button. Submit sends the
 * ids of all chosen posts to schedulepost/editpost in one request. On status 200 it invalidates
 * cached images, posts cmdPostScheduled, returns RESULT_OK and closes. Page ids reported through
 * cmdOnTheFlyJpegIsNowThere with a false flag go into changedPostIds, which switches previews to
 * content-only and stops further generation requests.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.loadPagePreview
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.updateScheduledPosts
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getJsonExtraFromIntent
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.invalidateCache
import com.dorderio.core.util.noCacheIfInvalidated
import com.dorderio.core.view.Button
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import app.display.colorOf
import app.display.dpToPx
import app.model.ScheduledPost
import app.ui.ProjectScheduleComparisonViewHolder
import app.ui.ScheduleComparisonLongClickListener
import app.display.setIcon
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ProjectScheduleComparisonActivity : RecyclerActivity<ScheduledPost>() {

    /**
     * Static entry point that forwards to the instance's onSubmitClick.
     */
    companion object {
        @JvmStatic
        fun onSubmitClick(activity: ProjectScheduleComparisonActivity, view: View) = activity.onSubmitClick()
    }
    lateinit var project: Project
    lateinit var scheduledPosts: List<ScheduledPost>
    /**
     * One flag per scheduled post, in list order; true means the post will be sent for update and
     * the row shows only the new version.
     */
    lateinit var useNewVersion: BooleanArray
    /**
     * A concurrent set of page ids built on a ConcurrentHashMap, read by the image-load callbacks
     * while binding rows.
     */
    val changedPostIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    override val layoutId = R.layout.activity_project_schedule_comparison
    override fun isRecycleEnabled() = true
    override val footerCount = 1
    override val isLoading = false

    // View type -2 is the header row
    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<ScheduledPost> =
        if (viewType == -2) ProjectScheduleComparisonViewHolder(this, v)
        else ViewHolder(v)

    override fun getLayoutRes(viewType: Int) =
        if (viewType == -2) R.layout.item_scheduled_post_comparison_header
        else R.layout.item_scheduled_post_comparison

    /**
     * Returns the intent list itself rather than a new list.
     */
    override val itemsCopy: List<ScheduledPost> get() = scheduledPosts

    // Items come in with the intent, so there is nothing to fetch
    override fun fetchItems(refresh: Boolean) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // The three lateinit fields are assigned before super.onCreate. Missing extras fall back
        // to an empty Project and an empty list.
        project = intent.extras?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()
        scheduledPosts = intent.getJsonExtraFromIntent("item", object : TypeToken<List<ScheduledPost>>() {}) ?: emptyList()
        // A restored array keeps the user's choices. Otherwise every post starts unchosen, with
        // one false entry per post.
        useNewVersion = savedInstanceState?.getBooleanArray("USE_NEW_VERSION") ?: BooleanArray(scheduledPosts.size)

        super.onCreate(savedInstanceState)

        (if (scheduledPosts.size == 1) R.string.update_scheduled_post else R.string.update_scheduled_posts).let(::setTitle)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        onViewCreated(savedInstanceState)
        setupScrollListener()

        with(updateScheduledPosts) {
            updateScheduledPosts.postComparisonList.set(recyclerView)

            updateScheduledPosts.button.leaveAsIs.set(findViewById<Button?>(R.id.bSkip))
            updateScheduledPosts.button.update.set(findViewById<Button?>(R.id.bSubmit))
        }

        // The set starts empty each time the view is created, so pages reported before that point
        // are no longer treated as changed.
        changedPostIds.clear()
        // Sets the label from the restored choices, so a restored selection shows "done".
        updateSubmitLabel()

        findViewById<Button>(R.id.bSkip).setOnClickListener { finish() }

        findViewById<Button>(R.id.bSubmit).setOnClickListener(com.dorderio.app.activity.ClickDispatcher(this, 9))
    }

    fun onSubmitClick() {
            val postsToUpdate = mutableListOf<ScheduledPost>()

            // Gathers the chosen posts in list order, using the same index into useNewVersion that
            // the rows use.
            scheduledPosts.forEachIndexed { i, post ->
                if (useNewVersion[i])
                    postsToUpdate += post
            }

            if (postsToUpdate.isNotEmpty()) {
                showProgress(R.string.processing)

                FirestarterK<Any>(
                    this,
                    "schedulepost/editpost",
                    jsonToRequestBody(
                        JSONObject()
                            .put("post_ids", JSONArray().apply {
                                // Every value in each post's ids map is added. Two chosen posts
                                // with two ids each give a four-element post_ids array.
                                postsToUpdate.forEach {
                                    it.ids.values.forEach {
                                        put(it)
                                    }
                                }
                            })
                            .put("regenerate_image", "1")
                    )
                ) {
                    // Only status 200 counts as success; any other status takes the error branch.
                    if (it.status == 200) {
                        iToastRes(R.string.finished)

                        postsToUpdate.forEach {
                            // Both image URLs are marked invalid, so later loads that go through
                            // noCacheIfInvalidated skip the cached copies.
                            invalidateCache(it.postImage)
                            invalidateCache(it.scheduledImageUrl)
                        }

                        Event("cmdPostScheduled").post(0L)

                        setResult(Activity.RESULT_OK)
                        finish()
                    } else if (dismissProgress2())
                        showRequestError()
                }
            } else {
                // With nothing chosen, no request is sent. Instead every post is chosen and every
                // row is redrawn, so a second tap submits them all.
                findViewById<Button>(R.id.bSubmit).setText(R.string.done)

                for (i in scheduledPosts.indices)
                    useNewVersion[i] = true

                notifyDataSetChanged()
            }
        }

    fun updateSubmitLabel() {
        // Shows "done" when at least one post is chosen and the update action otherwise. For
        // example, [false, true] gives "done" and [false, false] gives the update action.
        findViewById<Button>(R.id.bSubmit).setText(if (useNewVersion.any { it }) R.string.done else R.string.update_action)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Handles the event only when its string matches this project's encoded id. Items
                // are matched by comparing their pageId with the event's delay field.
                if (event.string == project.encodedId) {
                    items.filter { it.pageId == event.delay }.forEach {
                        // Only a false flag marks the page as changed; the item is refreshed
                        // either way.
                        if (event.flag == false)
                            changedPostIds += it.pageId

                        refreshItem(it)
                    }
                }
            }
            "cmdEditorCloseAndGo" ->
                finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the choices under the same key that onCreate reads them back from.
        outState.putBooleanArray("USE_NEW_VERSION", useNewVersion)
    }

    /**
     * Row for one scheduled post. It shows either the new page version alone or the current page
     * next to the scheduled image, depending on that post's flag.
     */
    inner class ViewHolder(v: View) : RecyclerActivityViewHolder(v, true) {
        val modifiedDesignText: TextView = v.findViewById(R.id.tvModifiedDesign)
        val modifiedPostText: TextView = v.findViewById(R.id.tvModifiedPost)
        val postImage: ImageView = v.findViewById(R.id.ivPost)
        val designImage: ImageView = v.findViewById(R.id.ivDesign)
        val applyButton: ImageView = v.findViewById<ImageView>(R.id.bApply).also {
            with(updateScheduledPosts) {
                updateScheduledPosts.cell.button.apply.set(it)
            }

            it.setOnLongClickListener(ScheduleComparisonLongClickListener(this@ProjectScheduleComparisonActivity, this))

            // The value passed here indexes useNewVersion, and toAdapterPosition converts it back
            // before the row is notified.
            setOnPositionClickListener(it) { adapterPosition ->
                useNewVersion[adapterPosition] = !useNewVersion[adapterPosition]

                notifyItemChanged(toAdapterPosition(adapterPosition))
                updateSubmitLabel()
            }
        }

        override fun onItemBound(position: Int, item: ScheduledPost) {
            // Both reloadPage here and pingAndNotifyForPage below receive the page's list index
            // plus one.
            val p = project.pages.indexOfFirst { it.id == item.pageId }
            project.reloadPage(p + 1)
        }

        override fun bindItem(position: Int, item: ScheduledPost) {
            val p = project.pages.indexOfFirst { it.id == item.pageId }
            // Every item's pageId must appear in project.pages; otherwise indexOfFirst gives -1
            // and this lookup throws.
            val page = project.pages[p]
            val pageThumbUrl = page.adjustSizePath("/344/")

            // Chosen posts hide the design column and show only the page image, dated by the
            // page's own modification time.
            if (useNewVersion[position]) {
                applyButton.setImageResource(R.drawable.ic_undo_24dp)
                modifiedDesignText.visibility = View.GONE
                designImage.visibility = View.GONE
                // lastMod holds seconds, so it is multiplied by 1000 to give the milliseconds that
                // Date expects.
                modifiedPostText.text = ScheduledPost.dateTimeFormat.format(Date(page.lastMod * 1000))
                whenLaidOut {
                    // The preview is sized to half the list's width plus 8dp and half its height.
                    // When the project was created without opening, the loaded image is kept out
                    // of both memory and disk caches.
                    loadImageUrl(pageThumbUrl, postImage, caller = this@ViewHolder, modification = {
                        if (project.isCreatedWithoutOpening)
                            it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                        it.loadPagePreview(
                            page, this,
                            width = this.recyclerView.width / 2 + dpToPx(8),
                            height = this.recyclerView.height / 2,
                            backgroundColor = this.activity2?.colorOf(R.color.image_loading_background),
                            contentOnly = (this as ProjectScheduleComparisonActivity).changedPostIds.contains(item.pageId)
                        )
                    }) { _, success ->
                        val activity = recycler as? ProjectScheduleComparisonActivity

                        // Ask for the preview to be generated if it could not be loaded yet
                        if (activity != null && !success && boundPosition == position && !activity.changedPostIds.contains(item.pageId))
                            // A generation request is sent only when the load failed, the holder
                            // is still bound to the same position and the page has not already
                            // been reported.
                            activity.project.pingAndNotifyForPage(activity, p + 1, page)
                    }
                }
            } else {
                // Unchosen posts show the current page and the scheduled image side by side, each
                // with its own modification time.
                applyButton.setImageResource(R.drawable.ic_arrow_forward_24dp)
                modifiedDesignText.visibility = View.VISIBLE
                designImage.visibility = View.VISIBLE

                modifiedDesignText.text = ScheduledPost.dateTimeFormat.format(Date(page.lastMod * 1000))
                modifiedPostText.text = ScheduledPost.dateTimeFormat.format(Date(item.lastMod * 1000))

                whenLaidOut {
                    // Shared preview setup. Only the contentOnly argument differs between the two
                    // images below.
                    val modification: Recycler<ScheduledPost>.(RequestCreator, Boolean) -> Unit = { request, contentOnly ->
                        request.loadPagePreview(
                            page, this,
                            width = this.recyclerView.width / 2 + dpToPx(8),
                            height = this.recyclerView.height / 2,
                            backgroundColor = this.activity2?.colorOf(R.color.image_loading_background),
                            contentOnly = contentOnly
                        )
                    }

                    loadImageUrl(pageThumbUrl, designImage, caller = this@ViewHolder, modification = {
                        modification(this, it, (this as ProjectScheduleComparisonActivity).changedPostIds.contains(item.pageId))
                    }) { _, success ->
                        val activity = recycler as? ProjectScheduleComparisonActivity

                        // Ask for the preview to be generated if it could not be loaded yet
                        if (activity != null && !success && boundPosition == position && !activity.changedPostIds.contains(item.pageId))
                            // Same guard as for chosen rows: request a preview only for a failed,
                            // still-current, unreported page.
                            activity.project.pingAndNotifyForPage(activity, p + 1, page)
                    }

                    // The scheduled image is always loaded content-only and bypasses the cache
                    // once its URL has been invalidated by a successful submit.
                    loadImageUrl(item.scheduledImageUrl, postImage, caller = this@ViewHolder, modification = {
                        it.noCacheIfInvalidated(item.scheduledImageUrl)
                        modification(this, it, true)
                    })
                }
            }
        }
    }
}
