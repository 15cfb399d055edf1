package com.dorderio.app.fragments.editor

import app.callbacks2.Analytics
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.AudioPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingAsync
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.replaceImageFolder
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.utilities.tintDrawableOrDefault
import com.dorderio.core.base.mainThread
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.confirmDialog
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.runInBackground
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceSafe
import com.dorderio.core.util.textInputDialog
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastResource
import com.dorderio.dynamic.VideoAssemblyService
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.theartofdev.edmodo.cropper.CropImage
import app.display.getBooleanPref
import com.dorderio.core.util.hideProgress
import app.core.indexFromArguments
import app.core.isUsable
import app.core.logThrowable
import app.core.parseUri
import app.core.setCallbackId
import app.core.setImageTint
import app.core.startsWithHttp
import app.core.toUri
import app.core.toolbarActivity
import app.model.BrandKitItem
import app.model.ElementActionItem
import org.jetbrains.anko.intentFor
import app.editor.NestedScrollRecyclerFragment
import app.editor.VideoProjectProvider
import app.display.formatDuration
import app.display.formatTime
import app.display.colorFromRes
import app.display.dp
import app.display.formatInt
import app.display.formatLong
import app.display.getAccentColorOrNull
import app.display.getStringRes
import app.display.isLight
import app.display.parseColor
import app.display.windowBackgroundColor
import app.display.setImageRes
import app.display.setTextRes
import com.dorderio.core.util.withArgs
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.lang.ref.WeakReference

/**
 * Subclasses adapt this list through pickingFlows, backgroundColorRes, isVideoOrder and
 * partOffset; the same event commands are handled by every instance, so each handler checks that
 * the event belongs to this list's project, flow or sender before acting on it.
 */
abstract class VideoParts : NestedScrollRecyclerFragment<VideoPart>() {

    /**
     * Set by updateShowcaseFlag and used once: the first VideoOrImageViewHolder created afterwards
     * clears it and scrolls the list back to the start.
     */
    var showHighlight = false
    /**
     * Compared in fillCommon against a part's index in videoProject.validParts (not its list
     * index); the matching row shows vTimeline, and -1 matches no row.
     */
    var highlightedIndex = -1
    /**
     * Chooses the insert position in "cmdExecuteAction": PartAdd sets it true so a new part goes
     * after the selection, while the add row sets it false so position -1 is passed on.
     */
    var autoSelectNext = true
    /**
     * A list index, not a project index; -1 means nothing is selected. onSaveInstanceState stores
     * it under "index" and onCreate restores it from there.
     */
    var selectedIndex = -1

    // -2 marks that the selected part gets replaced instead of a new part being added
    var addPosition = -1

    /** Cleared when a new part is added from the add row. */
    @JvmField var editing = false

    /**
     * The getter prefers the activity's project when the activity is a VideoProjectProvider; the
     * setter writes only the backing field, so in that case the assignments in onCreate and the
     * event handlers change nothing that this getter returns.
     */
    open var videoProject: VideoProject = VideoProject("")
        get() = (activity as? VideoProjectProvider)?.videoProject ?: field

    /**
     * Incoming media, brand-kit and transition events for flows not in this list are ignored, and
     * replace actions are offered only when their flow is present; PartDelete also checks whether
     * any flow here is not an editor flow.
     */
    open val pickingFlows: List<MediaPickingFlow> = listOf(
        MediaPickingFlow.EDITOR_VIDEO,
        MediaPickingFlow.EDITOR_AUDIO,
        MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO
    )

    /**
     * BlankViewHolder uses this as the fallback tint; when it is R.color.background, the window
     * background color is used in place of the resource color.
     */
    open val backgroundColorRes: Int = R.color.background

    /**
     * True switches to the horizontal strip with video-order layouts and cumulative durations, and
     * stops the automatic reselection in setCachedItems and the action refresh in onResume.
     */
    open val isVideoOrder: Boolean get() = false

    /**
     * Project index of list item 0; every list index is turned into a project index by adding
     * this. With an offset of 3, list index 2 is videoProject.parts[5], and an event number of 5
     * selects list index 2.
     */
    open val partOffset: Int get() = 0

    /** The element of the actions that this list showed last: an action with it is this list's. */
    private var shownElement: EditorElement? = null

    /**
     * Builds the action list for the selected part and posts it. With no valid selection the list
     * stays empty and is still posted, with segment number -1, which clears the shown actions. The
     * element's id is the part's project index as a string, and "cmdElementActionSelected" later
     * compares against that id.
     */
    fun updateElementActions(noDelay: Boolean = false, setScrollPosition: Boolean = false) {
        val actions = ArrayList<ElementActionItem>()
        // getOrNull makes a selectedIndex of -1, or one past the end after a removal, give a null
        // part instead of throwing.
        val part = items.getOrNull(selectedIndex)

        if (part != null) {
            val element = EditorElement((partOffset + selectedIndex).toString(), ElementType.videoPart).apply {
                // The trim range is copied only when the part is actually trimmed, meaning it
                // starts after 0 or ends before its base duration; an untrimmed part leaves the
                // element's start and end at their defaults.
                if (0L < part.startTime || part.playbackEnd < part.baseDuration) {
                    startTime = part.startTime
                    endTime = part.playbackEnd

                    // cut is true when another item uses the same source path with a different
                    // range, i.e. this part is one piece of a split clip. The part itself has the
                    // same range as itself, so on its own it never sets the flag.
                    cut = items.any { it.path == part.path && (it.startTime != part.startTime || it.playbackEnd != part.playbackEnd) }
                }

                positionTime = part.positionTime
                speed = part.effectiveSpeed
                volume = part.volume
                // Mute is derived, not stored: only a volume of exactly 0 counts as muted.
                mute = part.volume == 0.0f
                // A new RectF is made so the element holds its own copy of the crop rectangle
                // rather than the part's instance.
                cropArea = part.cropArea?.let { RectF(it) }
                flippedHorizontally = part.flipHorizontally
                flippedVertically = part.flipVertically
                fitStretch = part.fitStretch
                loop = part.loop
                reverse = part.reverse
                // The element's url carries the path of the reversed copy of the clip, which may
                // be null.
                url = part.reversePath
                rotation = part.rotation.toFloat()
                // Parts without a color report black as their fill color.
                fillColor = part.color ?: "#000000"
            }

            // Every part except audio can have a new part added after it.
            if (!part.isAudio) {
                actions += ElementActionItem(activity, ElementActionType.PartAdd, element)
            }

            // Duplicate is offered for parts that are neither video nor image (audio, transitions,
            // segments); a video or image qualifies only while its file is still on the device.
            if (!(part.isVideo || part.isImage) || part.file?.exists() == true) {
                actions += ElementActionItem(activity, ElementActionType.PartDuplicate, element)
            }

            // Delete is offered for every part, whatever its state.
            actions += ElementActionItem(activity, ElementActionType.PartDelete, element)

            if (part.isVideo) {
                actions += ElementActionItem(activity, ElementActionType.ReplaceVideo, element)

                if (part.file?.exists() == true) {
                    // True when the part is stretched, or when its rotated aspect ratio differs
                    // from the project's. A 1920x1080 clip in a 1080x1920 project gives 1.78
                    // against 0.56, so true; a square clip in a square project gives false, and
                    // FitStretch is not offered.
                    val hasSameOrientation =
                        part.fitStretch ||
                            part.rotatedWidth.toFloat() / part.rotatedHeight != videoProject.size.width / videoProject.size.height

                    // The editing actions below need the source file, so a clip whose file is gone
                    // only gets add, delete and replace.
                    actions += ElementActionItem(activity, ElementActionType.Crop, element)
                    actions += ElementActionItem(activity, ElementActionType.Speed, element)
                    actions += ElementActionItem(activity, ElementActionType.Cut, element)
                    actions += ElementActionItem(activity, ElementActionType.Trim, element)
                    actions += ElementActionItem(activity, ElementActionType.Reverse, element)

                    if (hasSameOrientation)
                        actions += ElementActionItem(activity, ElementActionType.FitStretch, element)

                    // FlipAll and RotateAll are parent entries; the actual directions are their
                    // children, and those child types are the ones handled in
                    // "cmdElementActionSelected".
                    actions += ElementActionItem(activity, ElementActionType.FlipAll, element).apply {
                        children += ElementActionItem(activity, ElementActionType.FlipHorizontal, element)
                        children += ElementActionItem(activity, ElementActionType.FlipVertical, element)
                    }

                    actions += ElementActionItem(activity, ElementActionType.RotateAll, element).apply {
                        children += ElementActionItem(activity, ElementActionType.RotateLeft, element)
                        children += ElementActionItem(activity, ElementActionType.RotateRight, element)
                    }

                    // Fill color matters only when the frame does not fill the project and is not
                    // stretched, so it is offered only in that case.
                    if (hasSameOrientation && !part.fitStretch)
                        actions += ElementActionItem(activity, ElementActionType.FillColor, element)

                    actions += ElementActionItem(activity, ElementActionType.Mute, element)
                }
            } else if (part.isAudio) {
                actions += ElementActionItem(activity, ElementActionType.ReplaceAudio, element)

                if (part.file?.exists() == true) {
                    actions += ElementActionItem(activity, ElementActionType.Speed, element)
                    actions += ElementActionItem(activity, ElementActionType.StartTime, element)
                    actions += ElementActionItem(activity, ElementActionType.Trim, element)
                    actions += ElementActionItem(activity, ElementActionType.Reverse, element)
                    actions += ElementActionItem(activity, ElementActionType.Loop, element)
                    actions += ElementActionItem(activity, ElementActionType.Mute, element)
                }
            } else if (part.isImage || part.isTransitionable) {
                actions += ElementActionItem(activity, ElementActionType.Duration, element)

                when (part.type) {
                    VideoPart.Type.IMAGE -> {
                        actions += ElementActionItem(activity, ElementActionType.ReplaceImage, element)

                        if (part.file?.exists() == true) {
                            // For images the flag is also true as soon as any valid part of the
                            // project is a video, so FitStretch and FillColor become available in
                            // that case too.
                            val hasSameOrientation =
                                part.fitStretch ||
                                    part.rotatedWidth.toFloat() / part.rotatedHeight != videoProject.size.width / videoProject.size.height ||
                                    videoProject.validParts.any { it.isVideo }

                            actions += ElementActionItem(activity, ElementActionType.Crop, element)

                            if (hasSameOrientation)
                                actions += ElementActionItem(activity, ElementActionType.FitStretch, element)

                            actions += ElementActionItem(activity, ElementActionType.FlipAll, element).apply {
                                children += ElementActionItem(activity, ElementActionType.FlipHorizontal, element)
                                children += ElementActionItem(activity, ElementActionType.FlipVertical, element)
                            }

                            actions += ElementActionItem(activity, ElementActionType.RotateAll, element).apply {
                                children += ElementActionItem(activity, ElementActionType.RotateLeft, element)
                                children += ElementActionItem(activity, ElementActionType.RotateRight, element)
                            }

                            if (hasSameOrientation && !part.fitStretch)
                                actions += ElementActionItem(activity, ElementActionType.FillColor, element)
                        }
                    }
                    // Blank and fade segments have no file, so besides Duration they only take a
                    // fill color.
                    VideoPart.Type.BLANK,
                    VideoPart.Type.FADE -> actions += ElementActionItem(activity, ElementActionType.FillColor, element)
                    else -> {}
                }
            }

            // The element keeps the same list whose items refer back to it, so a receiver of the
            // event can read the choices from either side.
            element.applicableActions = actions
        }

        // Posting happens when noDelay is set, or when the fragment is usable and resumed and
        // setScrollPosition is false; a call with setScrollPosition true and noDelay false builds
        // the list but posts nothing.
        if (noDelay || (!setScrollPosition && isUsable() && isResumed)) {
            // The linked segment index goes out as the event number, so the receiver knows which
            // segment the actions refer to; -1 when nothing is selected.
            val linkedSegmentIndex = part?.findLinkedSegmentIndex(
                videoProject,
                VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT,
                partOffset + selectedIndex
            ) ?: -1

            // Remembers the element that was shown, so only an action taken on this list's own
            // element is applied here; with an empty list it becomes null and no action matches.
            shownElement = actions.firstOrNull()?.editorElement
            Event("cmdShowElementActions", number = linkedSegmentIndex, data = actions, flag = noDelay).post(0L)
        }
    }

    /**
     * Runs OnCropAsync for this part with a weak reference to the fragment; the Crop action calls
     * it from runInBackground, not on the main thread.
     */
    fun VideoPart.extractCropFrame() = OnCropAsync(this).invoke(AnkoAsyncContext(WeakReference(this@VideoParts)))

    /**
     * Adds a part that needs no media (used for transitions and the types without a picker). A
     * negative addPosition such as -1 is passed through unchanged and left to addPart, while a
     * list position is shifted by partOffset into a project index.
     */
    fun addPartAndSelect(type: VideoPart.Type) {
        val part = videoProject.addPart(
            type,
            if (addPosition < 0)
                addPosition
            else
                (addPosition + partOffset)
        )

        // The list position is taken from where the part actually landed in the project, since
        // addPart decides the place when given a negative position.
        addOrRemoveItem(videoProject.parts.indexOf(part) - partOffset, part)

        // The strip may now hold enough parts for the showcase, and it redraws fully because the
        // segment numbers and cumulative durations of the later rows shift.
        if (isVideoOrder) {
            updateShowcaseFlag()

            notifyDataChanged()
        }
    }

    /**
     * A long press on the selected row does nothing; on any other row it selects it right away.
     */
    override fun onItemLongClick(v: View, position: Int) {
        if (position != selectedIndex)
            selectPart(position, true)
    }

    fun updateShowcaseFlag() {
        // The showcase is turned on only when its preference is set and the list holds more than
        // one part besides ADD rows; this never turns it off.
        if (getBooleanPref(R.string.prefsShowcaseVideoOrder) && items.count { it.type != VideoPart.Type.ADD } > 1)
            showHighlight = true
    }

    override fun setCachedItems(cached: Collection<VideoPart>) {
        super.setCachedItems(cached)

        // The vertical list restores its selection (the current selectedIndex) once cached items
        // arrive; the strip waits for a selection event instead.
        if (!isVideoOrder)
            selectPart()
    }

    /**
     * Only the selected row is reported as visible.
     */
    override fun isPositionVisible(pos: Int) = pos == selectedIndex

    override fun clearViewHolders() {
        super.clearViewHolders()

        // The cast assumes the layout manager is a LinearLayoutManager; the strip is made
        // horizontal again each time holders are cleared.
        if (isVideoOrder)
            (layoutManagerSafe as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    override fun restoreInstanceState(state: Bundle?) {
        super.restoreInstanceState(state)

        // Runs after the base restore so the recycler view exists; it gets 6dp padding on every
        // side.
        val padding = dp(6)
        recyclerView.setPadding(padding, padding, padding, padding)

        // Calls setItemSpan for every VideoPart.Type ordinal, which are the values getItemViewType
        // returns.
        for (i in VideoPart.Type.values().indices)
            setItemSpan(i)

        // A new drag helper is attached on every restore, with DragAndDrop handling the moves.
        ItemTouchHelper(DragAndDrop()).attachToRecyclerView(recyclerView)
    }

    /**
     * Only audio parts count as selectable items for the base list.
     */
    override fun isItemSelectable(item: VideoPart): Boolean = item.isAudio

    /**
     * -2 and -1 are the fixed audio and add rows; every other view type is a VideoPart.Type
     * ordinal. AUDIO parts get DurationViewHolder, ADD parts get TransitionViewHolder, and any
     * type not listed, BLANK included, gets BlankViewHolder.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<VideoPart> =
        when (viewType) {
            -2 -> AudioViewHolder(v)
            -1 -> AddViewHolder(v)
            else -> {
                when (VideoPart.Type.values().getOrNull(viewType)) {
                    VideoPart.Type.VIDEO,
                    VideoPart.Type.IMAGE -> VideoOrImageViewHolder(v)
                    VideoPart.Type.AUDIO -> DurationViewHolder(v)
                    VideoPart.Type.ADD -> TransitionViewHolder(v)
                    else -> BlankViewHolder(v)
                }
            }
        }

    /**
     * The list's source is the project's parts, so a refresh shows whatever the project holds at
     * that moment.
     */
    override val itemsCopy: List<VideoPart> get() = videoProject.parts

    /** A reload (cmdUpdateVideoProject: a clip added with Add video) shows the project's parts anew. */
    override fun fetchItems(refresh: Boolean) {
        // On refresh the items are set anew from itemsCopy before the base class continues its
        // fetch.
        if (refresh) setItems()
        super.fetchItems(refresh)
    }

    override fun getItemViewType(position: Int): Int {
        val part = items[position]

        // Transitionable parts that count as valid segments are drawn as BLANK segment rows;
        // others use their own type. A valid fade therefore uses the BLANK layout, while a
        // non-valid one uses the transition layout.
        return if (part.isTransitionable && videoProject.validParts.contains(part))
            VideoPart.Type.BLANK.ordinal
        else
            part.type.ordinal
    }

    /**
     * Tapping another row selects it. In the strip, tapping the selected row selects it again,
     * posting the actions and the seek once more; in the list it seeks the preview to the part's
     * segment and closes the screen.
     */
    override fun onItemClick(v: View, position: Int) {
        if (position != selectedIndex)
            selectPart(position, true)
        else if (isVideoOrder)
            selectPart(position, true)
        else if (position >= 0 && items.size > position) {
            val part = items[position]

            if (part.type != VideoPart.Type.ADD) {
                val validParts = videoProject.validParts
                // Finds the segment the part belongs to, using the part's project index and the
                // project's current valid parts.
                val index = part.findLinkedSegmentIndex(
                    videoProject,
                    VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT,
                    partOffset + position,
                    validParts
                )

                // -1 means no segment is linked; for a video or image that is taken to mean its
                // file is gone, and a toast says so.
                if (index > -1) {
                    Event(
                        "cmdMoveToVideoSegment",
                        if (part.isAudio) part.positionTime.toString() else "",
                        index,
                        data = videoProject,
                        extra = validParts[index]
                    ).post(0L)

                    close()
                } else if (part.isVideo || part.isImage) {
                    toastResource(R.string.file_was_moved_removed_or_renamed)
                }
            }
        }
    }

    /**
     * Turns picked media into a part: replaces the selected part when addPosition is -2, otherwise
     * adds a new one at addPosition. Audio picked with noVideoAsAudio set becomes an audio part.
     * Progress is shown first and is hidden by mediaSelectedCallback.
     */
    fun onMediaSelected(media: Media, isImage: Boolean, noVideoAsAudio: Boolean) {
        showProgress(R.string.processing)

        var heavyProcessing = false
        // The processing helpers call this when the work will take long; after that the callback
        // leaves the progress shown instead of hiding it.
        val onHeavyProcessing = { _: okhttp3.Call ->
            heavyProcessing = true
        }
        // This path is used only to detect GIFs: the local file path first, then the remote url,
        // then the thumbnail.
        val path = media.fileUrl?.parseUri()?.path ?: media.url ?: media.thumbUrl
        // In the audio flow nothing is treated as a GIF.
        val isGif = !noVideoAsAudio && (media.confirmedExtension == "gif" || path?.endsWith(".gif", ignoreCase = true) == true)
        val url = media.fileUrl?.parseUri()?.path ?: media.url?.let {
            // Library images are fetched at a size chosen by the project's shorter side. For a
            // 1080x1920 project the side is 1080, which falls under 1280, so the "/web/" folder is
            // used; below 160 the thumbnail is used.
            if (isImage && !isGif && media.type == Media.typeLibrary) {
                val size = min(videoProject.size.width, videoProject.size.height)

                when {
                    size < 160f -> media.thumbUrl ?: it
                    size < 480f -> it.replaceImageFolder("/mobile/")
                    size < 800f -> it.replaceImageFolder("/tab/")
                    size < 1280f -> it.replaceImageFolder("/web/")
                    size < 1440f -> it.replaceImageFolder("/largeweb/")
                    else -> it
                }
            } else {
                it
            }
        } ?: media.thumbUrl

        // The part is captured now, so a replace targets the part that is selected when the media
        // arrives, even if the work finishes later.
        val part = items.getOrNull(selectedIndex)
        // -2 is set by the Replace actions before the picker opens; for any other value the media
        // is added as a new part.
        val replace = addPosition == -2
        // Shared completion callback: hides progress unless heavy processing was signalled, and
        // for a replace posts the part's update. The part and error arguments are not used here.
        val mediaSelectedCallback = { _: VideoPart?, _: Throwable? ->
            if (!heavyProcessing)
                hideProgress()

            if (replace)
                part?.postUpdate(videoProject, false)
        }

        val activity = activity ?: return

        if (url != null) {
            // Replacing an audio part keeps the part and swaps its source.
            if (noVideoAsAudio && replace) {
                part?.replaceAudio(
                    activity,
                    videoProject,
                    url,
                    onHeavyProcessing,
                    mediaSelectedCallback
                )
            } else if (noVideoAsAudio) {
                // New audio is created asynchronously; the result is added to the project on the
                // UI thread before the shared callback runs, and a null result adds nothing.
                videoProject.createAudio(
                    activity,
                    url,
                    onHeavyProcessing,
                    { p, e -> uiThread { p?.let { videoProject.addAudio(it) }; mediaSelectedCallback(p, e) } }
                )
            } else if (url != media.url && url.replaceImageFolder("/original/") != media.url && url.startsWithHttp) {
                pingForExistingLink(url, this) { _, _, _ ->
                    if (replace) {
                        part?.replaceVideoOrImage(
                            activity,
                            videoProject,
                            url,
                            isImage,
                            isGif,
                            onHeavyProcessing,
                            mediaSelectedCallback
                        )
                    } else {
                        videoProject.addVideoOrImage(
                            activity,
                            url,
                            isImage,
                            isGif,
                            if (addPosition < 0) addPosition else (partOffset + addPosition),
                            onHeavyProcessing,
                            mediaSelectedCallback
                        )
                    }
                    false
                }
            } else if (url.contains("s3.amazonaws.com") && url.startsWithHttp) {
                pingForLinkThatIsGeneratingAsync(
                    url,
                    this,
                    {
                        heavyProcessing = true
                    },
                    {
                        if (replace) {
                            part?.replaceVideoOrImage(
                                activity,
                                videoProject,
                                url,
                                isImage,
                                isGif,
                                onHeavyProcessing,
                                mediaSelectedCallback
                            )
                        } else {
                            videoProject.addVideoOrImage(
                                activity,
                                url,
                                isImage,
                                isGif,
                                if (addPosition < 0) addPosition else (partOffset + addPosition),
                                onHeavyProcessing,
                                mediaSelectedCallback
                            )
                        }
                    }
                )
            } else if (replace) {
                part?.replaceVideoOrImage(
                    activity,
                    videoProject,
                    url,
                    isImage,
                    isGif,
                    onHeavyProcessing,
                    mediaSelectedCallback
                )
            } else {
                videoProject.addVideoOrImage(
                    activity,
                    url,
                    isImage,
                    isGif,
                    if (addPosition < 0)
                        addPosition
                    else
                        (partOffset + addPosition),
                    onHeavyProcessing,
                    mediaSelectedCallback
                )
            }
        } else {
            // Media with no usable url shows the load error.
            showLoadError()
        }
    }

    /**
     * addPosition is stored first, because the picker's result comes back later through
     * "cmdMediaSelected" and reads it then. Video, image and audio open their picker only if this
     * list handles that flow; every other type is added at once.
     */
    fun startPickerForType(type: VideoPart.Type, position: Int) {
        addPosition = position

        when (type) {
            VideoPart.Type.VIDEO -> {
                if (MediaPickingFlow.EDITOR_VIDEO in pickingFlows) {
                    startActivity(
                        activity?.intentFor<VideoPickerActivity>(
                            "argMediaPickingFlow" to MediaPickingFlow.EDITOR_VIDEO.name,
                            "argDisableOnlineOptions" to true,
                            "argOfferVideoTransitions" to true,
                            "argOfferSeparateGifOption" to true
                        )
                    )
                }
            }
            VideoPart.Type.IMAGE -> {
                if (MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO in pickingFlows) {
                    startActivity(
                        activity?.intentFor<PhotoPickerActivity>(
                            "argMediaPickingFlow" to MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO.name,
                            "argOfferSeparateGifOption" to true
                        )
                    )
                }
            }
            VideoPart.Type.AUDIO -> {
                if (MediaPickingFlow.EDITOR_AUDIO in pickingFlows) {
                    startActivity(
                        activity?.intentFor<AudioPickerActivity>(
                            "argMediaPickingFlow" to MediaPickingFlow.EDITOR_AUDIO.name,
                            "argDisableOnlineOptions" to true
                        )
                    )
                }
            }
            else -> addPartAndSelect(type)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 203 is the request code of the crop screen
        if (requestCode == 203) {
            // Progress from the Crop action is hidden for any result, including a cancel.
            hideProgress()

            // -1 is Activity.RESULT_OK; a missing result, rect or selected part ends the handling
            // quietly.
            if (resultCode == -1) {
                val result = CropImage.getActivityResult(data) ?: return
                val rect = result.cropRect ?: return
                val part = items.getOrNull(selectedIndex) ?: return

                // A crop covering the whole base size is stored as null, meaning no crop: a
                // 1920x1080 rect on a 1920x1080 image clears the crop.
                part.cropArea = if (rect.width() == part.baseWidth && rect.height() == part.baseHeight) null else rect

                // The actions are rebuilt at once so the shown element carries the new crop, then
                // the part posts its change.
                updateElementActions(true)
                part.postUpdate(videoProject, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The project saved under argProjectId is read from preferences; "{}" counts as none, and
        // a parse failure is logged and ignored, keeping the current value.
        val key = "prefsKeyVideoProjectForId_" + arguments?.getString("argProjectId")
        val project = try {
            prefs.getString(key, null)?.takeIf { it != "{}" }?.fromJsonSafe(object : TypeToken<VideoProject>() {})
        } catch (t: Throwable) {
            logThrowable(6, t)
            null
        }

        videoProject = project ?: videoProject

        // A saved index is already a list index; the argument index is a project index, so
        // partOffset is subtracted. With an offset of 2, an argument of 5 selects list index 3.
        selectedIndex = if (savedInstanceState != null && savedInstanceState.containsKey("index"))
            savedInstanceState.getInt("index")
        else
            indexFromArguments() - partOffset

        // onSaveInstanceState writes this key only for values of 0 or more, so a pending replace
        // (-2) does not survive a recreate.
        if (savedInstanceState != null && savedInstanceState.containsKey("ADD_POSITION"))
            addPosition = savedInstanceState.getInt("ADD_POSITION")
    }

    override fun onEventMainThread(e: Event) {
        when (e.command) {
            "cmdSelectVideoPartInVideoOrder" -> {
                // The event number is a project index; a negative number clears the selection and
                // posts an empty action list.
                val index = e.number

                if (index < 0) {
                    val previousSelectedIndex = selectedIndex

                    selectedIndex = -1

                    // The previously selected row is redrawn so its selection marks go away.
                    if (previousSelectedIndex > -1)
                        notifyItemChanged(previousSelectedIndex)

                    updateElementActions()
                } else {
                    val project = e.data as VideoProject

                    // An index past the known parts means the sender holds a newer project: the
                    // saved copy, or else the event's project, is taken and the list reloaded
                    // before selecting.
                    if (index >= videoProject.parts.size) {
                        val key = "prefsKeyVideoProjectForId_" + project.id
                        val updatedProject = try {
                            prefs.getString(key, null)?.takeIf { it != "{}" }?.fromJsonSafe(object : TypeToken<VideoProject>() {})
                        } catch (t: Throwable) {
                            logThrowable(6, t)
                            null
                        }

                        videoProject = updatedProject ?: project

                        reload()
                    }

                    selectPart(index - partOffset, true)
                }
            }
            "cmdDeleteVideoPart" -> {
                // The project must match, and events whose text is this fragment's own hashCode
                // are skipped, since this fragment sent them.
                if (e.data == videoProject && e.text != hashCode().toString()) {
                    val previousSelectedIndex = selectedIndex

                    selectedIndex = -1

                    if (previousSelectedIndex > -1)
                        notifyItemChanged(previousSelectedIndex)

                    // The first call posts only if the fragment is resumed; the second posts the
                    // empty list unconditionally, so the actions are cleared either way.
                    updateElementActions()
                    updateElementActions(true)

                    val part = e.extra as VideoPart

                    // The removed part is found by identity in the list, not by the event's index.
                    remove(items.indexOf(part))

                    if (isVideoOrder)
                        notifyDataChanged()
                }
            }
            "cmdDeleteVideoProject" -> if (!isVideoOrder && e.string == videoProject.id) {
                close()
            }
            "cmdVideoPartReversed" -> {
                val project = e.data as VideoProject

                // The reversed copy lives in the event's project, which replaces this one; the
                // actions are refreshed only if the reversed part, whose project index is the
                // event number, is selected.
                if (project.id == videoProject.id) {
                    videoProject = project
                    reload()

                    if (selectedIndex == e.number - partOffset)
                        updateElementActions()
                }
            }
            "cmdUpdateVideoProject" -> {
                val project = e.data as VideoProject

                if (project.id == videoProject.id) {
                    videoProject = project
                    reload()
                }
            }
            "cmdExecuteAction" -> {
                // Only the list that opened the options dialog, whose callback id was set to this
                // hashCode, reacts to its choice.
                if (e.number == hashCode()) {
                    val type = e.data as VideoPart.Type
                    var position = -1

                    // After an audio selection the new part goes to the first non-audio row;
                    // otherwise right after the selection, so with row 2 selected it goes to 3,
                    // and with nothing selected to 0. From the add row position stays -1.
                    if (autoSelectNext) {
                        position = if (items.getOrNull(selectedIndex)?.isAudio == true)
                            items.indexOfFirst { !it.isAudio }
                        else
                            selectedIndex + 1
                    }

                    startPickerForType(type, position)
                }
            }
            "cmdBrandKitElementSelected" -> if (pickingFlows.contains(e.flow!!)) {
                val media = (e.data as? BrandKitItem)?.toMedia()

                if (media?.url != null) {
                    val flow = e.flow

                    onMediaSelected(
                        media,
                        flow == MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO,
                        flow == MediaPickingFlow.EDITOR_AUDIO
                    )
                }
            }
            // The action is for the list that showed it (the strip and the grid may have the same
            // part selected), built for its selected part: the element names that part by its project index.
            "cmdElementActionSelected" -> if (isUsable() && e.extra === shownElement && (e.extra as? EditorElement)?.id == (partOffset + selectedIndex).toString()) {
                // Without a selected part the whole handler returns.
                val part = items.getOrNull(selectedIndex) ?: return

                when (e.data as ElementActionType) {
                    ElementActionType.PartAdd -> {
                        // Opens the part options dialog in editing mode; its choice returns as
                        // "cmdExecuteAction" and, with autoSelectNext set, is placed after the
                        // selection.
                        autoSelectNext = true

                        toolbarActivity?.let { activity ->
                            val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()

                            fragment.withArgs("argEditing" to true)
                            fragment.setCallbackId(hashCode().toLong())
                            activity.showDialogFragment(fragment, false)
                        }
                    }
                    ElementActionType.PartDelete -> {
                        val index = selectedIndex

                        // ADD rows and out-of-range selections cannot be deleted; they fall
                        // through to selecting the first row.
                        if (index >= 0 && items.size > index && items[index].type != VideoPart.Type.ADD) {
                            // Removing the last visual part removes the whole project outside of the editor flows
                            if (pickingFlows.any { !it.isEditor } && videoProject.parts.count { !it.isAudio } == 1) {
                                videoProject.delete(activity ?: return)
                                return
                            }

                            // Transitions are removed without asking; other parts need a
                            // confirmation.
                            if (items[index].isTransitionable) {
                                videoProject.removePart(partOffset + index)
                                return
                            }

                            confirmDialog(R.string.are_you_sure_you_would_like_to_remove_this_resource_q, onConfirm = {
                                videoProject.removePart(partOffset + index)
                            }).showSafely()
                            return
                        }

                        selectPart(0, true)
                    }
                    ElementActionType.PartDuplicate -> {
                        if (selectedIndex >= 0 && items.size > selectedIndex && items[selectedIndex].type != VideoPart.Type.ADD) {
                            val position = selectedIndex + 1
                            val original = items[selectedIndex]
                            val project = videoProject
                            val projectIndex = partOffset + selectedIndex
                            // The valid parts are taken before the copy is inserted, so the update
                            // carries the segment list as it was before.
                            val validParts = project.validParts
                            val copy = original.clone()

                            // The clone goes right after its original in the project and is saved
                            // before the list changes.
                            project.parts.add(projectIndex + 1, copy)
                            project.save(true)

                            // An audio copy is announced to the rest of the editor with
                            // "cmdAddVideoPart"; other copies go out with the project update.
                            if (copy.isAudio)
                                Event("cmdAddVideoPart", data = original, extra = copy).post(0L)
                            else
                                project.postUpdate(validParts, addedPart = copy)

                            addOrRemoveItem(position, copy)
                            return
                        }

                        selectPart(0, true)
                    }
                    ElementActionType.ReplaceVideo -> {
                        if (MediaPickingFlow.EDITOR_VIDEO in pickingFlows) {
                            // -2 makes onMediaSelected replace the selected part instead of adding
                            // one.
                            addPosition = -2

                            startActivity(
                                activity?.intentFor<VideoPickerActivity>(
                                    "argMediaPickingFlow" to MediaPickingFlow.EDITOR_VIDEO.name,
                                    "argDisableOnlineOptions" to true,
                                    "argOfferSeparateGifOption" to true
                                )
                            )
                        }
                    }
                    ElementActionType.ReplaceImage -> {
                        if (MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO in pickingFlows) {
                            addPosition = -2

                            startActivity(
                                activity?.intentFor<PhotoPickerActivity>(
                                    "argMediaPickingFlow" to MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO.name,
                                    "argOfferSeparateGifOption" to true
                                )
                            )
                        }
                    }
                    ElementActionType.ReplaceAudio -> {
                        if (MediaPickingFlow.EDITOR_AUDIO in pickingFlows) {
                            addPosition = -2

                            startActivity(
                                activity?.intentFor<AudioPickerActivity>(
                                    "argMediaPickingFlow" to MediaPickingFlow.EDITOR_AUDIO.name,
                                    "argDisableOnlineOptions" to true
                                )
                            )
                        }
                    }
                    ElementActionType.Crop -> {
                        // Extracting a frame from a video is slow, so it runs in the background
                        // behind a loading indicator; its result is not handled in this method.
                        if (part.isVideo) {
                            showProgress(R.string.loading)
                            runInBackground { part.extractCropFrame() }
                            return
                        }

                        if (part.isImage) {
                            // An image is cropped on its own file; the rect returned under request
                            // code 203 is handled in onActivityResult.
                            val builder = CropImage.activity(part.file!!.toUri())
                            val options = builder.options

                            options.allowRotation = false
                            options.allowFlipping = false
                            // No output image is written: only the crop rectangle comes back,
                            // which onActivityResult compares with the base width and height.
                            options.noOutputImage = true
                            builder.setMinCropResultSize(40, 40)
                            builder.setRequestedSize(part.baseWidth, part.baseHeight)
                            // The crop window opens on the current crop, or at the library's
                            // default when there is none.
                            builder.options.initialCropWindowRectangle = part.cropArea
                            builder.options.cropMenuCropButtonTitle = getStringRes(R.string.action_crop)

                            val activity = activity ?: return

                            startActivityForResult(builder.getIntent(activity, CropImageActivity::class.java), 203)
                        }
                    }
                    ElementActionType.FitStretch -> {
                        part.fitStretch = !part.fitStretch
                        notifyItemChanged(items.indexOf(part))
                        part.postUpdate(videoProject, false)
                    }
                    ElementActionType.Reverse -> {
                        // The path the part will switch to must exist; checkNotNull throws
                        // IllegalStateException when it is null.
                        if (part.reverse || part.reversePath != null)
                            checkNotNull(if (part.reverse) part.path else part.reversePath)

                        // Turning reverse on always goes through VideoAssemblyService with the
                        // project as JSON and the part's project index; the result arrives later
                        // as "cmdVideoPartReversed".
                        if (!part.reverse) {
                            val activity = activity

                            if (activity != null) {
                                val project = videoProject

                                activity.startServiceSafe(
                                    activity.intentFor<VideoAssemblyService>(
                                        "argProject" to project.toJson(),
                                        "argReverse" to true,
                                        "index" to project.parts.indexOf(part)
                                    ).setData(null)
                                )
                            }

                            return
                        }

                        // Only reached when the part is already reversed, so this switches back to
                        // the forward clip at once.
                        part.reverse = !part.reverse
                        notifyItemChanged(items.indexOf(part))
                        part.postUpdate(videoProject, true)
                    }
                    ElementActionType.Loop -> {
                        part.loop = !part.loop
                        notifyItemChanged(items.indexOf(part))
                        part.postUpdate(videoProject, false)
                    }
                    ElementActionType.Duration -> {
                        // The duration is edited in milliseconds; the dialog accepts only text
                        // that parses as a Long and sets baseDuration to it.
                        textInputDialog(
                            R.string.duration,
                            R.string.milliseconds,
                            text = formatLong(part.baseDuration),
                            inputType = InputType.TYPE_CLASS_NUMBER,
                            validate = { text -> text.toLongOrNull() != null },
                            onConfirm = { text ->
                                text.toLongOrNull()?.let { millis ->
                                    part.baseDuration = millis
                                    notifyItemChanged(items.indexOf(part))
                                    part.postUpdate(videoProject, false)
                                }
                            }
                        )
                    }
                    ElementActionType.FlipHorizontal -> {
                        part.flipHorizontally = !part.flipHorizontally
                        notifyItemChanged(items.indexOf(part))
                        part.postUpdate(videoProject, false)
                    }
                    ElementActionType.FlipVertical -> {
                        part.flipVertically = !part.flipVertically
                        notifyItemChanged(items.indexOf(part))
                        part.postUpdate(videoProject, false)
                    }
                    // One mirrored axis reverses the sense of a turn, so the sign is swapped when
                    // exactly one flip is on: with only the horizontal flip set, RotateLeft adds
                    // +90.
                    ElementActionType.RotateLeft -> rotatePart(part, if (part.flipHorizontally != part.flipVertically) 90 else -90)
                    ElementActionType.RotateRight -> rotatePart(part, if (part.flipHorizontally == part.flipVertically) 90 else -90)
                    else -> super.onEventMainThread(e)
                }
            }
            "cmdTransitionSelected" -> if (e.flow == MediaPickingFlow.EDITOR_VIDEO && pickingFlows.contains(e.flow!!)) {
                addPartAndSelect(e.data as VideoPart.Type)
            }
            "cmdUpdateVideoPartInVideoOrder" -> {
                val project = e.data as VideoProject
                val index = e.number

                // A known index replaces the list item at index - partOffset; an index past the
                // known parts reloads the project, as in the selection event.
                if (index < videoProject.parts.size) {
                    val i = index - partOffset

                    set(i, e.extra as VideoPart)

                    if (i == selectedIndex)
                        updateElementActions(true)
                } else {
                    val key = "prefsKeyVideoProjectForId_" + project.id
                    val updatedProject = try {
                        prefs.getString(key, null)?.takeIf { it != "{}" }?.fromJsonSafe(object : TypeToken<VideoProject>() {})
                    } catch (t: Throwable) {
                        logThrowable(6, t)
                        null
                    }

                    videoProject = updatedProject ?: project

                    reload()
                }
            }
            "cmdMediaSelected" -> {
                // Empty media from the picker is ignored; the flow decides image versus audio
                // handling.
                if (e.flow in pickingFlows && e.media!!.type != Media.typeEmpty)
                    onMediaSelected(e.media!!, e.flow == MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO, e.flow == MediaPickingFlow.EDITOR_AUDIO)
            }
            "cmdAddVideoPart" -> if (e.data == videoProject && e.text != hashCode().toString() && e.string == ElementActionType.Cut.name) {
                addOrRemoveItem(selectedIndex + 1, e.extra as VideoPart)

                if (isVideoOrder)
                    notifyDataChanged()
            }
            else -> super.onEventMainThread(e)
        }
    }

    override fun onResume() {
        super.onResume()
        // The vertical list rebuilds its actions on resume; with setScrollPosition set,
        // updateElementActions does not post them.
        if (!isVideoOrder)
            updateElementActions(setScrollPosition = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("index", selectedIndex)

        // Negative values, including the -2 of a pending replace, are not saved.
        if (addPosition > -1)
            outState.putInt("ADD_POSITION", addPosition)
    }

    /**
     * Selects a row, posts its actions, redraws the old and new rows, and seeks the preview to the
     * part's segment. Out-of-range indexes, ADD rows and an unusable fragment leave the selection
     * unchanged.
     */
    fun selectPart(index: Int = selectedIndex, noDelay: Boolean = false) {
        if (index >= 0 && items.size > index && isUsable()) {
            val part = items[index]

            if (part.type == VideoPart.Type.ADD)
                return

            val previousSelectedIndex = selectedIndex

            selectedIndex = index
            updateElementActions(noDelay)

            notifyItemChanged(toAdapterPosition(index))

            if (index != previousSelectedIndex && previousSelectedIndex > -1)
                notifyItemChanged(previousSelectedIndex)

            if (!isVideoOrder)
                // The scroll position is shifted by one when a header is
                // shown.
                scrollTo(index + (if (hasHeader) 1 else 0))

            // The same segment lookup as a tap; parts with no linked segment do not move the
            // preview.
            val validParts = videoProject.validParts
            val segmentIndex = part.findLinkedSegmentIndex(
                videoProject,
                VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT,
                partOffset + index,
                validParts
            )

            if (segmentIndex > -1) {
                Event(
                    "cmdMoveToVideoSegment",
                    if (part.isAudio)
                        part.positionTime.toString()
                    else
                        "",
                    segmentIndex,
                    data = videoProject,
                    extra = validParts[segmentIndex]
                ).post(0L)
            }
        }
    }

    /**
     * Mirrors createViewHolder: -2 and -1 are the fixed rows, other values are type ordinals, and
     * the video-order layouts are used in the strip.
     */
    override fun getLayoutRes(viewType: Int): Int =
        when (viewType) {
            -2 -> R.layout.item_part_add
            -1 -> R.layout.item_video_part_add
            else -> {
                when (VideoPart.Type.values().getOrNull(viewType)) {
                    VideoPart.Type.VIDEO,
                    VideoPart.Type.IMAGE -> {
                        if (isVideoOrder)
                            R.layout.item_video_order_or_image
                        else
                            R.layout.item_part_order_video_or_image
                    }
                    VideoPart.Type.AUDIO -> R.layout.item_part_order_audio
                    VideoPart.Type.BLANK -> {
                        if (isVideoOrder)
                            R.layout.item_video_order_transition_segment
                        else
                            R.layout.item_part_order_transition
                    }
                    VideoPart.Type.ADD -> R.layout.item_part_add
                    else -> {
                        if (isVideoOrder)
                            R.layout.item_video_order_transition
                        else
                            R.layout.item_part_order_transition
                    }
                }
            }
        }

    /**
     * Keeps rotation in 0..270 in 90-degree steps by wrapping: 0 - 90 gives 270, and 270 + 90
     * gives 0.
     */
    fun rotatePart(part: VideoPart, add: Int) {
        part.rotation = part.rotation + add

        if (part.rotation < 0)
            part.rotation = 270
        else if (part.rotation > 270)
            part.rotation = 0

        notifyItemChanged(items.indexOf(part))
        part.postUpdate(videoProject, false)
    }

    /**
     * The list is static: one page, never loading, and marking it loaded does nothing.
     */
    override val isPaginationEnabled get() = false

    /** The parts are the project's, there at once: the list shows them when it resumes. */
    override val isLoading get() = false

    fun isSwipeRefreshEnabled() = false

    override val layoutRes: Int get() = R.layout.fragment_static_list

    override fun markLoaded() {}

    /**
     * Views shared by the part rows. tvError and vTimeline are optional, and the timeline takes
     * the accent color when the theme provides one.
     */
    abstract inner class BaseViewHolder(v: View) : BaseItemHolder(v, true) {
        val ivSelected: View = v.findViewById(R.id.ivSelected)
        val vSelectionBox: View = v.findViewById(R.id.vSelectionBox)
        val tvSegmentNumber: TextView = v.findViewById(R.id.tvSegmentNumber)
        val tvDuration: TextView = v.findViewById(R.id.tvDuration)
        val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        val tvError: View? = v.findViewById(R.id.tvError)
        val vTimeline: View? = v.findViewById(R.id.vTimeline)

        init {
            vTimeline?.run {
                v.context.getAccentColorOrNull()?.let { setBackgroundColor(it) }
            }
        }

        /**
         * Fills the shared views from the part: selection marks, a missing-file error, the segment
         * number, a duration text, the title and the timeline marker.
         */
        open fun fillCommon(index: Int, item: VideoPart) {
            val isSelected = index == selectedIndex
            val projectPartsContainsFile = item.file?.exists() == true
            val validParts = videoProject.validParts
            val validPartIndex = validParts.indexOf(item)
            val validPartSelected = validPartIndex > -1 && validPartIndex == highlightedIndex

            ivSelected.visibility = if (isSelected) View.VISIBLE else View.GONE
            vSelectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE
            tvError?.visibility = if (projectPartsContainsFile) View.GONE else View.VISIBLE
            tvSegmentNumber.visibility = if (validParts.contains(item)) View.VISIBLE else View.GONE
            // The segment number counts only valid parts: the index minus the non-valid items
            // before it, plus one. For items [video, invalid fade, image], the image at index 2
            // shows 2 - 1 + 1 = 2.
            tvSegmentNumber.text = formatInt(index - items.subList(0, index).count { it !in videoProject.validParts } + 1)

            // In the strip a valid segment shows its end time against the total, with each
            // duration divided by its speed: with 4000ms at 1x and 3000ms at 2x, the second shows
            // 5500 of 5500.
            tvDuration.text = if (isVideoOrder && validPartIndex > -1) {
                val part1Duration = validParts.subList(0, validPartIndex + 1)
                    .sumOf { (it.duration.toFloat() / it.effectiveSpeed).toLong() }

                val partsDuration = validParts
                    .sumOf { (it.duration.toFloat() / it.effectiveSpeed).toLong() }

                formatDuration(part1Duration, partsDuration)
            } else if (isVideoOrder && !item.isTransitionable && !item.isAudio) {
                val previousSegment = videoProject.parts.subList(0, partOffset + index).findLast { it in validParts }

                if (previousSegment != null) {
                    val part1Duration = validParts.subList(0, validParts.indexOf(previousSegment) + 1)
                        .sumOf { (it.duration.toFloat() / it.effectiveSpeed).toLong() }
                    val partsDuration = validParts
                        .sumOf { (it.duration.toFloat() / it.effectiveSpeed).toLong() }

                    formatDuration(part1Duration, partsDuration)
                } else {
                    formatDuration(0L)
                }
            } else {
                // Otherwise the part shows its own duration adjusted for speed: 6000ms at 2x shows
                // 3000ms.
                formatDuration((item.duration.toFloat() / item.effectiveSpeed).toLong())
            }

            val transitionTitleId = item.type.transitionTitleId

            // Transition types show their type title; a visual part with its file shows no title;
            // audio and parts whose file is missing show the file name.
            if (transitionTitleId != null) {
                tvTitle.setTextRes(transitionTitleId)
            } else if (!item.isAudio && projectPartsContainsFile) {
                tvTitle.text = null
            } else {
                tvTitle.text = item.file?.name
            }

            if (validPartSelected) {
                // The timeline is laid out again only after the row itself has been laid out.
                whenViewLaidOut(itemView) { vTimeline?.requestLayout() }
            }

            if (validPartSelected && vTimeline?.visibility == View.GONE) {
                vTimeline.visibility = View.VISIBLE
            } else if (!validPartSelected && vTimeline?.visibility == View.VISIBLE) {
                vTimeline.visibility = View.GONE
            }
        }
    }

    /**
     * Row for a video or image part with a preview image; the first one created after the showcase
     * flag is set consumes the flag and scrolls to the start.
     */
    inner class VideoOrImageViewHolder(v: View) : BaseViewHolder(v) {
        val ivPreview: ImageView = v.findViewById(R.id.ivPreview)

        init {
            if (this@VideoParts.showHighlight) {
                this@VideoParts.showHighlight = false

                whenViewLaidOut(v) { scrollTo(0) }
            }
        }

        override fun bindItem(index: Int, item: VideoPart) {
            fillCommon(index, item)
            ivPreview.clearColorFilter()

            // The preview loads only after the row is laid out; the color filter is cleared first
            // so a recycled row does not keep an old tint.
            whenLaidOut(index) { item.loadPreview(ivPreview, this@VideoParts, index) }
        }

        /**
         * A video loads the frame at its source start time, an image loads its file, and a missing
         * file shows the empty cover; all go through BindModificationLoader for this part.
         */
        fun VideoPart.loadPreview(imageView: ImageView, parts: VideoParts, index: Int) {
            val modification = BindModificationLoader(this)

            if (file?.exists() == true) {
                if (isVideo)
                    loadVideoFrame(path!!, imageView, sourceStartTime, modification = { modification(this, it) })
                else
                    loadImageFile(file, imageView, modification = { modification(this, it) })
            } else
                loadImage(R.drawable.empty_cover, imageView, caller = this@VideoOrImageViewHolder, modification = { modification(this, it) }, fields = BindLoadImageFilter(index))
        }
    }

    /**
     * Audio row: the segment number field is reused to show the part's time range on the timeline.
     */
    inner class DurationViewHolder(v: View) : BaseViewHolder(v) {

        override fun bindItem(index: Int, item: VideoPart) {
            fillCommon(index, item)

            val durationMillis = (item.duration.toFloat() / item.effectiveSpeed).toLong()
            // A looping part plays until the end of all valid segments. Otherwise it ends at its
            // position plus its speed-adjusted length: 6000ms at 1.5x starting at 2000 ends at
            // 6000.
            val positionTimeEnd = if (item.loop)
                videoProject.validParts.sumOf { (it.duration.toFloat() / it.effectiveSpeed).toLong() }
            else
                durationMillis + item.positionTime

            tvSegmentNumber.text = formatTime(item.positionTime) + "-" + formatTime(positionTimeEnd)
            tvSegmentNumber.visibility = View.VISIBLE
        }
    }

    inner class BlankViewHolder(v: View) : BaseViewHolder(v) {
        val flBox: View? = v.findViewById(R.id.flBox)
        val ivIcon: ImageView = v.findViewById(R.id.ivIcon)

        override fun bindItem(index: Int, item: VideoPart) {
            fillCommon(index, item)

            // Parts without a color, or whose color does not parse, are drawn black.
            val color = item.color?.parseColor ?: Color.BLACK

            (flBox ?: itemView).background?.tintDrawableOrDefault(
                color,
                if (backgroundColorRes == R.color.background)
                    windowBackgroundColor()
                else
                    colorFromRes(backgroundColorRes)
            )

            // The icon is white on dark colors and black on light ones, so it stays visible on the
            // part's own color.
            ivIcon.setImageTint(
                if (!color.isLight)
                    Color.WHITE
                else
                    Color.BLACK
            )

            ivIcon.setImageRes(item.type.iconId)
        }
    }

    /**
     * Row for ADD-type items, which offer adding a new part of some type; a tap opens the picker
     * for that type at position -1.
     */
    inner class TransitionViewHolder(v: View) : BaseItemHolder(v, true) {
        val ivIcon: ImageView = v.findViewById(R.id.ivIcon)
        val tvTitle: TextView = v.findViewById(R.id.tvTitle)

        var type = VideoPart.Type.VIDEO

        init {
            v.setOnClickListener { startPickerForType(type, -1) }
        }

        override fun bindItem(index: Int, item: VideoPart) {
            // The type comes from how far the row sits past the project's parts: with 5 parts and
            // no offset, index 5 gives ordinal 0 and index 6 gives ordinal 1. An out-of-range
            // ordinal keeps the previous type.
            type = VideoPart.Type.values().getOrNull(partOffset + index - videoProject.parts.size) ?: type

            itemView.contentDescription = type.contentDescription
            ivIcon.setImageRes(type.iconId)
            tvTitle.setTextRes(type.titleId ?: type.addTextId)
        }
    }

    /**
     * Fixed row that adds audio; it shows the same content for every position, so binding does
     * nothing.
     */
    inner class AudioViewHolder(v: View) : BaseItemHolder(v, false) {
        init {
            val type = VideoPart.Type.AUDIO

            v.contentDescription = type.contentDescription
            v.findViewById<ImageView>(R.id.ivIcon).setImageResource(type.iconId)
            v.findViewById<TextView>(R.id.tvTitle).setText(type.titleId ?: type.addTextId)

            v.setOnClickListener { startPickerForType(type, -1) }
        }

        override fun bindItem(index: Int, item: VideoPart) {}
    }

    /**
     * Fixed add row: it opens the part options dialog with autoSelectNext off, so the chosen part
     * is placed at -1 and not after the selection.
     */
    inner class AddViewHolder(v: View) : BaseItemHolder(v, false) {
        init {
            editor.button.addVideoPart.set(v)

            v.setOnClickListener {
                autoSelectNext = false

                toolbarActivity?.let { activity ->
                    val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()

                    fragment.setCallbackId(this@VideoParts.hashCode().toLong())
                    activity.showDialogFragment(fragment, false)
                }
            }
        }

        override fun bindItem(index: Int, item: VideoPart) {}
    }

    /**
     * Rows can be dragged in all four directions and not swiped. onMove only moves the rows on
     * screen; clearView applies the whole move to the project once, when the row is dropped.
     */
    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
        0
    ) {
        /**
         * The adapter position where the drag started and the latest one it was moved to; both are
         * reset after each drop.
         */
        var fromPosition = RecyclerView.NO_POSITION
        var toPosition = RecyclerView.NO_POSITION

        /**
         * On drop, moves the part in the project and in the list, keeps the selection on the same
         * part, saves, and posts the new order. Any failure is logged and shown as an error toast.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            var shouldZoomOut = true
            var error: Throwable? = null

            try {
                super.clearView(recyclerView, viewHolder)

                val from = getSpanIndexOf(fromPosition)
                val to = getSpanIndexOf(toPosition)

                // A drop back on the start, or on a position that maps to -1, changes nothing and
                // only scales the row back.
                if (from != to && from > -1 && to > -1) {
                    shouldZoomOut = false

                    Analytics.logSimpleEvent("Drag and drop video parts")

                    viewHolder.itemView.scaleX = 1.0f
                    viewHolder.itemView.scaleY = 1.0f

                    val validParts = videoProject.validParts
                    // The segment index is looked up with the valid parts and the project index
                    // from before the move, so the event reports where the part came from.
                    val part = videoProject.parts.removeAt(partOffset + from)
                    val segmentIndex = part.findLinkedSegmentIndex(
                        videoProject,
                        VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT,
                        partOffset + from,
                        validParts
                    )

                    videoProject.parts.add(partOffset + to, part)
                    items.add(to, items.removeAt(from))

                    val fromRange = min(from, to)
                    val toRange = max(from, to)
                    val previousSelectedIndex = selectedIndex
                    // The selection follows its part: the moved part itself goes to its new spot,
                    // and a selected part between the two positions shifts by one toward the
                    // vacated spot. Moving 1 to 4 with 3 selected gives 2; moving 4 to 1 with 2
                    // selected gives 3.
                    val newSelectedIndex = if (from == previousSelectedIndex) {
                        selectedIndex = to
                        to
                    } else if (previousSelectedIndex in fromRange..toRange) {
                        selectedIndex = previousSelectedIndex + if (from > to) 1 else -1
                        selectedIndex
                    } else {
                        null
                    }

                    // Every row between the two positions is redrawn, because their indexes and
                    // segment numbers changed.
                    notifyRangeChanged(fromRange, toRange - fromRange + 1)

                    videoProject.save(true)

                    // The flag tells receivers whether the moved part was a valid segment before
                    // the move.
                    Event(
                        "cmdChangeVideoOrder",
                        number = segmentIndex,
                        data = videoProject,
                        extra = part,
                        flag = validParts.contains(part)
                    ).post(0L)

                    // The sender id lets this fragment recognise its own update.
                    videoProject.postUpdate(validParts, senderId = this@VideoParts.hashCode().toString())

                    if (newSelectedIndex != null)
                        // Reselecting waits 10ms on the main thread, posting the actions and the
                        // seek for the new position.
                        mainThread(10L) { selectPart(newSelectedIndex, true) }

                    shouldZoomOut = false
                }
            } catch (t: Throwable) {
                error = t
                logThrowable(6, t)
            }

            if (error != null) {
                toastResource(R.string.error)
            }

            fromPosition = RecyclerView.NO_POSITION
            toPosition = RecyclerView.NO_POSITION

            // A committed move has already set the scale back directly; any other drop animates it
            // back from the drag scale.
            if (shouldZoomOut)
                viewHolder.itemView.animate().setDuration(100L).scaleX(1.0f).scaleY(1.0f)
        }

        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (viewHolder is BaseViewHolder && viewHolder !is DurationViewHolder)
                super.getDragDirs(recyclerView, viewHolder)
            else
                0

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition

            // Only the first move of a drag sets the start; later moves update just the target.
            if (fromPosition < 0)
                fromPosition = from

            // Moves onto or from audio and fixed rows are refused, so they keep their place.
            return if (viewHolder is BaseViewHolder && target is BaseViewHolder && viewHolder !is DurationViewHolder && target !is DurationViewHolder) {
                toPosition = to
                moveItem(from, to)
                true
            } else {
                false
            }
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                // The lifted row grows to 1.2x while it is dragged.
                viewHolder.itemView.animate().setDuration(100L).scaleX(1.2f).scaleY(1.2f)
        }

        /**
         * The swipe directions are 0, so this is never needed.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    }
}
