/*
 * Binds one recycler row to a Campaign item, which is either a Project or a VideoProject, and
 * fills in its cover, title, page count and error label. bindItem sets the text at once and loads
 * covers inside whenLaidOut callbacks, which may retry, reload at the decoded size or ask for a
 * preview to be generated. Clicks, the options button and the pages button all go through
 * withCurrentProject and withProjectDetails. Those may fetch or validate missing pages before
 * passing the item to a CellDelegate action. Asynchronous callbacks compare the captured position
 * with boundPosition, so a recycled holder ignores results meant for its old item. All holders
 * share the two concurrent sets in the companion.
 */
package com.dorderio.app.activity.main

import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.updateProjectCaches
import com.dorderio.app.utilities.fetchProjectWithId
import com.dorderio.app.utilities.getSizeForRecycler
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.loadRecyclerImage
import com.dorderio.app.utilities.loadRecyclerImageOrDefault
import com.dorderio.app.utilities.loadRecyclerPage
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.widget.VideoAction
import com.dorderio.app.widget.getVideoExtension
import com.dorderio.app.widget.isAssembling
import com.dorderio.app.widget.pendingVideo
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.show
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.picasso
import com.dorderio.invitations.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import app.display.dpToPxInt
import app.display.formatInt
import app.display.parseColor
import com.dorderio.app.utilities.loadProjectCover
import com.dorderio.app.utilities.validateProjectCallback
import app.core.Searchable
import app.core.isAlive
import app.core.isOnline
import app.core.logThrowable
import app.model.Campaign
import app.display.prefixedString
import app.callbacks2.Analytics
import app.callbacks2.RoundedBitmapTransformation
import app.display.setImageColor
import app.display.setTextRes
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * View holder showing a project cover and details.
 */
class ProjectViewHolder(recycler: Recycler<Campaign>, view: View, val allowImported: Boolean = false, val readOnly: Boolean = false, val flexibleLayout: Boolean = false) : RecyclerViewHolder<Campaign>(recycler, view, true) {
    companion object {
        /**
         * Encoded ids shared by every holder and backed by a ConcurrentHashMap. When an item's id
         * is present, cover loads pass refresh = true, and a failed retry does not show the error
         * or request another preview.
         */
        val generatingPreviews: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        /** The encodedIds of the projects whose page order was viewed since the list was shown. */
        val viewedPageOrders: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }

    /**
     * True only when the recycler implements Searchable. withProjectDetails fetches missing pages
     * only in that case.
     */
    val inFolder = recycler is Searchable

    /**
     * The four required views are unwrapped with !!, so construction fails if the layout lacks
     * them. team and pagesView are optional and stay null when absent or not TextViews.
     */
    val cover = view.findViewById<ImageView>(R.id.ivCover)!!
    val title = view.findViewById<TextView>(R.id.tvTitle)!!
    val error = view.findViewById<TextView>(R.id.tvError)!!
    val more = view.findViewById<ImageView>(R.id.ivProjectMore)!!
    val team = view.findViewById<View>(R.id.tvTeam) as? TextView
    val pagesView = view.findViewById<View>(R.id.tvPages) as? TextView

    init {
        val pagesButton = view.findViewById<View>(R.id.bPages)
        // Hands the pages button, which may be null, and the options button to the
        // projects.cell.button holders.
        projects.cell.button.pages.INSTANCE.set(pagesButton)
        projects.cell.button.options.INSTANCE.set(more)

        // Read-only rows hide the options button and turn off long clicks. This means onLongClick
        // can neither start a drag nor forward to the options button.
        if (readOnly) {
            more.visibility = View.GONE
            view.setOnLongClickListener(null)
            view.isLongClickable = false
        } else {
            // Options do not wait for PDF pages. A raw PDF without pages still reaches onOptions,
            // with the error label shown.
            more.setOnClickListener {
                withCurrentProject(false, false, ProjectViewHolderOptionsAction())
            }
        }

        pagesButton?.setOnClickListener {
            // Selection through the pages button waits for pages (andPdfPages = true), so an empty
            // project in a folder is fetched or validated first.
            withCurrentProject(true, false, ProjectViewHolderSelectionAction())
        }

        // Evaluated once at construction. In a video flavor the recycler is never consulted;
        // otherwise the host's pendingVideo and isAssembling are read, and a host that is not a
        // VideoActionHost counts as false. Later changes to these do not re-show the icon.
        val hideVideo = isVideoFlavor() || (recycler as RecyclerListFragment2<Campaign>).run {
            (activity as? VideoAction.VideoActionHost)?.let { it.pendingVideo != null || it.isAssembling } ?: false
        }

        if (hideVideo)
            view.findViewById<View>(R.id.ivVideo)?.visibility = View.GONE
    }

    /**
     * Called on each bind, so a Project's status is refreshed before bindItem fills the views.
     */
    override fun onItemBound(position: Int, item: Campaign) {
        (item as? Project)?.updateStatus()
    }

    /**
     * Ends in one of four ways. A non-Project runs the action at once. A raw PDF without
     * andPdfPages runs it at once, showing the error only if it has no pages. An empty project in
     * a folder with a live activity loads asynchronously. Everything else clears the error and
     * runs the action.
     */
    fun withProjectDetails(project: Campaign, andPdfPages: Boolean, downloadIfMissing: Boolean, action: (Campaign) -> Unit) {
        if (project !is Project) {
            action(project)
            return
        }

        if (project.isRawPdf && !andPdfPages) {
            // Without waiting for the PDF pages, only flag a PDF that has none yet
            error.visibility = if (project.isRawPdf && project.pages.isNotEmpty()) View.GONE else View.VISIBLE
            // Runs even when the error label is visible, so callers receive a PDF that may have no
            // pages.
            action(project)
        } else if (inFolder && project.pages.isEmpty() && recycler!!.toolbarActivity2 != null) {
            (recycler?.fragment as? ScreenFragment)?.setProgressVisibility(View.VISIBLE)
            // The progress indicator stays visible until the validate or fetch callback hides it.
            error.visibility = View.GONE

            // Captured so the callbacks can detect that this holder was rebound. For example, a
            // fetch started at position 3 is ignored if the holder now shows position 7.
            val position = boundPosition

            if (project.isRawPdf) {
                val activity = recycler!!.toolbarActivity2!!

                // Only starts a download when the caller asks. Validation is then requested
                // regardless.
                if (downloadIfMissing) project.requestDownload()

                activity.validateProjectCallback(project) {
                    (recycler?.fragment as? ScreenFragment)?.setProgressVisibility(View.GONE)

                    // The result is applied only if the holder still shows the same position and
                    // the activity is still present. The progress indicator is hidden in every
                    // case.
                    if (position == boundPosition && recycler?.toolbarActivity2 != null) {
                        if (it != null) {
                            // Replaces the page count from bindItem with the validated project's
                            // count before handing it on.
                            pagesView?.text = formatInt(it.pageCount)
                            action(it)
                        } else {
                            // A failed validation shows the error and skips the action.
                            error.visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                // For a project that is not a raw PDF, the missing pages are fetched by encoded
                // id. A null result hides the progress and does nothing else.
                fetchProjectWithId(recycler!!.toolbarActivity2, project.encodedId) {
                    (recycler?.fragment as? ScreenFragment)?.setProgressVisibility(View.GONE)

                    it?.let {
                        if (position == boundPosition && recycler?.toolbarActivity2 != null) {
                            action(it)
                        }

                        // Caches are updated with the fetched project even when the holder was
                        // rebound and the action was skipped.
                        recycler?.toolbarActivity2.updateProjectCaches(it)
                    }
                }
            }
        } else {
            // Reached for projects outside a folder, projects that already have pages, or when no
            // toolbar activity is present.
            error.visibility = View.GONE
            action(project)
        }
    }

    /**
     * @param andPdfPages True to await validation and available imported PDF pages before fulfilling the request.
     */
    fun withCurrentProject(andPdfPages: Boolean, downloadIfMissing: Boolean, action: (Campaign) -> Unit) {
        // Does nothing when there is no valid position or the index is past the end of the item
        // list.
        recycler?.items?.getOrNull(getValidPosition() ?: return)?.let {
            withProjectDetails(it, andPdfPages, downloadIfMissing, action)
        }
    }

    override fun bindItem(position: Int, item: Campaign) {
        // Nothing is bound while the recycler has no toolbar activity, so the views keep their
        // previous contents.
        if (recycler?.toolbarActivity2 != null) {
            if (item is Project) {
                // The team label appears only on projects created by someone else.
                team?.visibility = if (item.isCreatedByCurrentUser) View.GONE else View.VISIBLE
                more.setImageResource(R.drawable.ic_more_vert_24dp)
                val name = item.title
                // Unless imported PDFs are allowed, a raw PDF's title is the not_imported string
                // prefixed to the name and a line break.
                title.text = if (item.isRawPdf && !allowImported) prefixedString(R.string.not_imported, "$name\n") else name
                pagesView?.text = formatInt(item.pageCount)
                // Reset on every bind, because the preview paths below replace this text and show
                // the label.
                error.setTextRes(R.string.file_was_moved_removed_or_renamed)
                error.visibility = View.GONE
                // Unique per project through encodedId, so cover views can act as shared-element
                // targets.
                cover.transitionName = item.encodedId

                // A raw PDF's cover is its first page with 2 dp rounded corners and 12 dp spacing.
                // A PDF with no pages gets a 300 x 150 placeholder instead.
                if (item.isRawPdf) {
                    whenLaidOut {
                        recycler?.let { recycler ->
                            if (item.pages.isNotEmpty()) {
                                recycler.toolbarActivity2?.loadProjectCover(item, imageView = cover) { creator, refresh ->
                                    this@ProjectViewHolder.recycler?.let { current ->
                                        if (current.fragment?.isAlive() != false) {
                                            creator.transform(RoundedBitmapTransformation(2.dpToPxInt()))
                                            creator.loadRecyclerPage(item.pages.first(), current, spacing = 12.dpToPxInt(), refresh = refresh)
                                        }
                                    }
                                }
                            } else {
                                // Cancels any pending load into this recycled ImageView so it
                                // cannot overwrite the placeholder.
                                picasso.cancelRequest(cover)
                                cover.setImageDrawable(placeholderDrawable(recycler.activity2, Size(300, 150)))
                            }

                            // Called with a no-op action only for its side effects: the progress
                            // indicator, the error label and the page-count update, and possibly
                            // fetching pages.
                            withProjectDetails(item, true, false) {}
                        }
                    }
                } else if (item.size != null) {
                    whenLaidOut {
                        // Written by each loadRecyclerImage call in the modification lambdas and
                        // read in the completion callbacks to compare against the decoded
                        // drawable.
                        var scaledSize: Size? = null
                        val url = item.getPageValue("/344/")

                        loadImageUrl(url, cover, caller = this, modification = {
                            it.networkPolicy(NetworkPolicy.OFFLINE).noFade()
                            it.transform(RoundedBitmapTransformation(2.dpToPxInt()))

                            if (fragment?.isAlive() != false) {
                                scaledSize = it.loadRecyclerImage(item, this, spacing = 12.dpToPxInt(),
                                    refresh = generatingPreviews.contains(item.encodedId))
                            }
                        }) { _, success ->
                            val resize: Recycler<Campaign>.(RequestCreator) -> Unit = {
                                if (item.isPreviewStale)
                                    it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                                else
                                    it.networkPolicy(NetworkPolicy.OFFLINE)

                                it.noFade()
                                it.transform(RoundedBitmapTransformation(2.dpToPxInt()))

                                if (fragment?.isAlive() != false) {
                                    scaledSize = it.loadRecyclerImage(item, this, spacing = 12.dpToPxInt(),
                                        refresh = generatingPreviews.contains(item.encodedId),
                                        loadedSize = Size(cover.drawable.intrinsicWidth, cover.drawable.intrinsicHeight))
                                }
                            }

                            // The retry runs only after an offline failure and only if the holder
                            // still shows the same item. Here a stale preview skips cache storage
                            // and the network policy is left at its default.
                            if (!success && boundPosition == position) {
                                loadImageUrl(item.getPageValue("/344/"), cover, caller = this, modification = {
                                    if (item.isPreviewStale)
                                        it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                                    it.transform(RoundedBitmapTransformation(2.dpToPxInt()))

                                    if (fragment?.isAlive() != false) {
                                        scaledSize = it.loadRecyclerImage(item, this, spacing = 12.dpToPxInt(),
                                            refresh = generatingPreviews.contains(item.encodedId))
                                    }
                                }) { _, retried ->
                                    if (!retried && boundPosition == position && !generatingPreviews.contains(item.encodedId)) {
                                        recycler?.activity2?.let { activity ->
                                            error.setTextRes(
                                                if (isOnline(activity)) R.string.generating_design_preview
                                                else R.string.please_check_your_connection
                                            )
                                            error.show()
                                            item.generatePreview(activity)
                                        }
                                    } else if (retried && boundPosition == position && cover.drawable != null) {
                                        val size = scaledSize

                                        // Reload at the size actually decoded if it doesn't match the expected one
                                        if (size == null || cover.drawable.intrinsicWidth != size.width.toInt()
                                            || cover.drawable.intrinsicHeight != size.height.toInt()
                                        ) {
                                            // For example, an expected 300 x 400 and a decoded 300
                                            // x 401 trigger this reload. So does a null
                                            // scaledSize, meaning the fragment was gone when the
                                            // request was modified.
                                            loadImageUrl(item.getPageValue("/344/"), cover, caller = this, modification = resize)
                                        }
                                    }
                                }
                            } else if (success && boundPosition == position && cover.drawable != null) {
                                val size = scaledSize

                                if (size == null || cover.drawable.intrinsicWidth != size.width.toInt()
                                    || cover.drawable.intrinsicHeight != size.height.toInt()
                                ) {
                                    loadImageUrl(item.getPageValue("/344/"), cover, caller = this, modification = resize)
                                }
                            }
                        }
                    }
                } else {
                    // With no size there is no cover to load, so only preview generation is
                    // requested and the cover keeps whatever it last showed.
                    recycler?.toolbarActivity2?.let { item.generatePreview(it) }
                }
            } else if (item is VideoProject) {
                // The host's chosen extension wins. Otherwise the project's default is used, and
                // this value affects the title, colours and GIF detection.
                val extension = (recycler?.activity2 as? VideoAction.VideoActionHost)?.getVideoExtension(item)
                    ?: item.defaultExtension

                cover.transitionName = item.id
                cover.setImageColor(item.getBackgroundColor(extension))
                cover.clearColorFilter()
                title.text = "${item.title}.$extension"

                title.context?.let { context ->
                    val assembledVideoFile = item.getOutputFile(context, extension).takeIf { it.exists() }
                    val firstSegment = item.firstPartWithFile
                    val firstSegmentOrPart = firstSegment ?: item.parts.firstOrNull()

                    // The error shows only when there is neither an assembled file nor any part
                    // with a file.
                    error.visibility = if (assembledVideoFile == null && firstSegment == null) View.VISIBLE else View.GONE

                    whenLaidOut {
                        val size = item.size

                        recycler?.let { recycler ->
                            val scaledMaxSize = recycler.getSizeForRecycler(size, spacing = 12.dpToPxInt())

                            // The cover height is fixed to the recycler's maximum scaled size
                            // before loading, so the row height does not change when the image
                            // arrives.
                            cover.layoutParams.height = scaledMaxSize.height.toInt()
                            cover.requestLayout()

                            // Rounded corners and a cleared background colour apply only when the
                            // scaled height fills the maximum and there is real content. Without
                            // an assembled file, a shorter image keeps a background colour taken
                            // from the first segment or part, or from the project.
                            val modification: Recycler<Campaign>.(RequestCreator) -> Unit = {
                                if (fragment?.isAlive() != false) {
                                    val displaySize = if (assembledVideoFile == null && firstSegmentOrPart != null) firstSegmentOrPart.getDisplaySize(size) else size
                                    val scaledSize = it.loadRecyclerImageOrDefault(displaySize, this, spacing = 12.dpToPxInt())

                                    // The crop applies only to a segment shown on its own, not to
                                    // the assembled output.
                                    if (assembledVideoFile == null) firstSegment?.createCropTransformation(scaledSize)?.let { transformation -> it.transform(transformation) }

                                    if (scaledSize.height == scaledMaxSize.height && (assembledVideoFile != null || firstSegment != null)) {
                                        it.transform(RoundedBitmapTransformation(2.dpToPxInt(), scaledSize.width, scaledSize.height))
                                        cover.setImageColor(0)
                                    } else if (assembledVideoFile == null) {
                                        cover.setImageColor(
                                            firstSegmentOrPart?.color
                                                ?.parseColor
                                                ?: item.getBackgroundColor(extension)
                                        )
                                    }
                                }
                            }

                            when {
                                // Picks one cover source: an assembled GIF file, an image segment,
                                // a tinted empty cover when no video segment exists, or otherwise
                                // a single video frame.
                                item.isGif(extension) && assembledVideoFile != null -> loadImageFile(assembledVideoFile, cover, modification = modification)
                                assembledVideoFile == null && firstSegment?.isImage == true -> loadImageFile(firstSegment!!.file, cover, modification = modification)
                                // Also covers firstSegment being null. The tint is applied in the
                                // load callback only if the holder still shows the same position.
                                assembledVideoFile == null && firstSegment?.isVideo != true -> loadImage(
                                    R.drawable.empty_cover, cover, caller = this, modification = modification,
                                    fields = { _, _ ->
                                        if (boundPosition == position)
                                            cover.setColorFilter((firstSegment ?: item.parts.firstOrNull())?.color?.parseColor ?: item.getBackgroundColor(extension))
                                    }
                                )
                                else -> {
                                    // The frame time. For an assembled video it is the first
                                    // segment's offset, and for a lone video segment it is its own
                                    // source start.
                                    var totalTimeToThisPart = 0L

                                    if (assembledVideoFile != null) {
                                        // Offset of the first segment within the assembled video
                                        if (firstSegment != null) {
                                            val indexOfLastPart = item.parts.indexOf(firstSegment)

                                            if (indexOfLastPart > 0)
                                                // Walks the parts before the first segment, adding
                                                // the durations of BLANK or FADE parts whose
                                                // neighbours share their type. A BLANK or FADE part
                                                // just before the segment adds min(duration, segment
                                                // duration - 1). For example, with [BLANK 500, BLANK
                                                // 300, segment 1000], the first adds 500 and the
                                                // second adds min(300, 999) = 300, giving 800.
                                                item.parts.subList(0, indexOfLastPart).forEachIndexed { index, procPart ->
                                                    val prevPart = item.parts.getOrNull(index - 1)
                                                    val nextPart = item.parts.getOrNull(index + 1)
                                                    val isSingleBlankFrame = procPart.type in listOf(VideoPart.Type.BLANK, VideoPart.Type.FADE) &&
                                                            (prevPart == null || prevPart.type == procPart.type)
                                                            && nextPart?.type == procPart.type

                                                    when {
                                                        isSingleBlankFrame -> totalTimeToThisPart += procPart.duration
                                                        // nextPart!! holds here because index + 1 equals the
                                                        // segment's index.
                                                        procPart.type in listOf(VideoPart.Type.BLANK, VideoPart.Type.FADE) && index == indexOfLastPart - 1 -> totalTimeToThisPart += minOf(procPart.duration, nextPart!!.duration - 1)
                                                    }
                                                }
                                        }
                                    } else {
                                        totalTimeToThisPart = firstSegment!!.sourceStartTime
                                    }

                                    // Without an assembled file this branch is reached only when
                                    // firstSegment is a video, so firstSegment and its file are
                                    // expected to be present.
                                    val fileOrFirstSegmentFile = assembledVideoFile ?: firstSegment!!.file!!
                                    loadVideoFrame(fileOrFirstSegmentFile.path, cover, totalTimeToThisPart, modification = modification)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        // Clicks are ignored unless the recycler is a CellDelegate. interceptClick can consume the
        // click before any details are loaded.
        val d = recycler as? CellDelegate ?: return
        val position = getValidPosition() ?: return
        val item = recycler?.items?.getOrNull(position) ?: return

        if (!d.interceptClick(position, item)) {
            withProjectDetails(item, andPdfPages = false,
                downloadIfMissing = false) {
                // Read-only rows only toggle selection. A raw PDF in the PDF-free flavor asks for
                // a purchase, and anything else opens.
                if (readOnly) {
                    d.toggleSelection(it)
                } else {
                    if (it is Project && it.isRawPdf && isPdfFreeFlavor) {
                        d.onPurchaseRequired(it)
                    } else {
                        d.onOpen(it)
                    }
                }
            }
        }
    }

    override fun onLongClick(v: View): Boolean {
        // The item is resolved only when the recycler has at least one footer. Otherwise it stays
        // null, and the long click falls through to the options button.
        val item = if ((recycler?.footerCount ?: 0) > 0) getValidPosition()?.let { recycler?.items?.getOrNull(it) } else null

        // A project created by someone else cannot be dragged. VideoProjects and the current
        // user's projects can.
        return if (item != null && !(item is Project && !item.isCreatedByCurrentUser)) {
            Analytics.logSimpleEvent("Start project drag")

            recycler?.let { recycler ->
                @Suppress("DEPRECATION")
                try {
                    // The item is passed as the drag's local state so the drop target can read it.
                    // On API 24 and above, startDragAndDrop replaces the deprecated startDrag.
                    val dragShadow = View.DragShadowBuilder(v)

                    if (Build.VERSION.SDK_INT < 24)
                        v.startDrag(null, dragShadow, item, 0)
                    else
                        v.startDragAndDrop(null, dragShadow, item, 0)

                    recycler.refreshDragItem(0)
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }
            }

            true
        } else {
            // Returns callOnClick's result, which is true only when the options button has a click
            // listener.
            more.callOnClick()
        }
    }

    /**
     * An action object that forwards the item to onOptions. It does nothing when the recycler is
     * not a CellDelegate.
     */
    open inner class ProjectViewHolderOptionsAction : (Campaign) -> Unit {
        override fun invoke(item: Campaign) {
            (recycler as? CellDelegate)?.onOptions(item)
        }
    }

    /**
     * An action object that forwards the item to toggleSelection, again only through a
     * CellDelegate recycler.
     */
    open inner class ProjectViewHolderSelectionAction : (Campaign) -> Unit {
        override fun invoke(item: Campaign) {
            (recycler as? CellDelegate)?.toggleSelection(item)
        }
    }

    /**
     * Implemented by the recycler to receive this holder's click, option, purchase and selection
     * events. Without it, onClick returns early and both actions do nothing.
     */
    interface CellDelegate {
        fun interceptClick(position: Int, item: Campaign): Boolean

        fun onPurchaseRequired(item: Campaign)

        fun onOpen(item: Campaign)

        fun onOptions(item: Campaign)

        fun toggleSelection(item: Campaign)
    }
}
