/*
 * Models one entry in a video project's part list: a video, image, blank frame, fade, audio track
 * or the add placeholder, with its trim window, direction, speed, geometry and crop, all kept in
 * Gson-serialized fields. The timing properties are built from one another: endTime and
 * baseDuration clamp each other, reverse mirrors the trim window into playbackStart and
 * playbackEnd, and duration and effectiveSpeed give the timeline lengths that
 * findLinkedSegmentIndex adds up. The replace methods put a new part at this part's index in the
 * project and save. Then, on the UI thread, they post an update or add event or refresh the parts,
 * and call back. Type also serves as a menu option, and its titles depend on two flags shared in
 * its companion, which must be set before the titles are read.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.usesSegments
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.addVideoPart
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.videoSourcePicker
import com.dorderio.core.fragment.OptionItem
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName
import okhttp3.Call
import org.jetbrains.anko.uiThread
import app.display.ResourceHelper
import java.io.File
import kotlin.math.max

/**
 * type is fixed at construction, and every type-dependent branch below (duration, linking, crop)
 * switches on it.
 */
class VideoPart(
    @KeepName
    val type: Type
) : Cloneable {

    /**
     * True only for BLANK and FADE, the two constants that pass a transitionTitleId.
     */
    val isTransitionable: Boolean
        get() = type.hasTransitionTitle

    @KeepName
    var volume: Float = 1f

    @SerializedName("startTime")
    var startTime: Long = 0L
    @SerializedName("endTime")
    var endTime: Long = 0L
        get() {
            // Reading clamps and stores the value: with baseDuration 5000, an endTime of 0 or 6000
            // reads as 5000 and stays 5000 afterwards.
            if (field == 0L || field > baseDuration)
                field = baseDuration
            return field
        }
        set

    /**
     * Reversal mirrors the trim window: with baseDuration 10000, startTime 2000 and endTime 7000,
     * reversed playback runs from 3000 to 8000.
     */
    val playbackStart: Long
        get() = if (reverse) baseDuration - endTime else startTime

    /**
     * In reverse the source is read starting at the trim end, 7000 in the example above.
     */
    val sourceStartTime: Long
        get() = if (reverse) endTime else startTime

    @KeepName
    var path: String? = null

    @KeepName
    var originalUri: String? = null

    val sourceUri: String?
        get() = originalUri ?: path

    @KeepName
    var baseDuration: Long = 0L
        set(value) {
            if (endTime == 0L || endTime == field || endTime > value)
                endTime = value

            field = value
        }

    val duration: Long
        get() = when {
            // The trim length in source milliseconds, before speed, and the same in both
            // directions: playbackEnd minus playbackStart is always endTime minus startTime.
            isVideo || isAudio -> {
                if (endTime == 0L || endTime > baseDuration)
                    endTime = baseDuration
                playbackEnd - playbackStart
            }
            else -> baseDuration
        }

    val defaultDuration: Long
        get() = when (type) {
            Type.VIDEO, Type.AUDIO -> duration
            // Still parts count as one second here, so dividing by effectiveSpeed gives back their
            // real length.
            Type.IMAGE, Type.BLANK, Type.FADE -> 1_000L
            Type.ADD -> 0L
        }

    val playbackEnd: Long
        get() = if (reverse) baseDuration - startTime else endTime

    @KeepName
    var speed: Float = 1f

    // Parts without their own timing play one second per their duration
    val effectiveSpeed: Float
        get() = if (!isVideo && !isAudio) 1000f / duration else speed

    @KeepName
    var rotation: Int = 0

    @KeepName
    var flipHorizontally: Boolean = false

    @KeepName
    var flipVertically: Boolean = false

    // Shrinking the source also shrinks the crop area, keeping at least 40px of it where possible
    @KeepName
    var baseWidth: Int = 0
        set(value) {
            // Only a crop that reaches past the new width changes. Example: right 1000 and left
            // 980 with a new width of 800 give right 800 and left 760. A width under 40 pins left
            // at 0. Growing the width never touches the crop.
            cropArea?.let { cropArea ->
                if (cropArea.right > value) {
                    cropArea.right = value
                    val minLeft = value - 40
                    if (cropArea.left > minLeft)
                        cropArea.left = max(minLeft, 0)
                }
            }
            field = value
        }

    @KeepName
    var baseHeight: Int = 0
        set(value) {
            // Same rule vertically: bottom is clamped to the new height and top kept at least 40px
            // above it, or at 0.
            cropArea?.let { cropArea ->
                if (cropArea.bottom > value) {
                    cropArea.bottom = value
                    val minTop = value - 40
                    if (cropArea.top > minTop)
                        cropArea.top = max(minTop, 0)
                }
            }
            field = value
        }

    @KeepName
    var cropArea: Rect? = null

    /**
     * Excluded from JSON, so it can be null after parsing. getDisplaySize recreates it in that
     * case.
     */
    @Transient
    var size: Size? = Size(0f, 0f)

    @KeepName
    var fitStretch: Boolean = false

    @KeepName
    var reverse: Boolean = false

    @KeepName
    var color: String? = null

    @KeepName
    private var codec: String? = null

    /**
     * For audio, the timeline position that findLinkedSegmentIndex compares against the summed
     * segment lengths. replaceAudio also sends it as the event text.
     */
    @KeepName
    var positionTime: Long = 0L
        set

    @KeepName
    var loop = false

    // region Convenience
    val isVideo
        get() = type == Type.VIDEO

    val isImage
        get() = type == Type.IMAGE

    val isAudio
        get() = type == Type.AUDIO

    val file
        get() = path?.let(::File)

    /**
     * A rotation of 90 or 270 swaps the axes: a 300x200 crop at 90 degrees gives 200 here and 300
     * for rotatedHeight. Without a crop the base size is used.
     */
    val rotatedWidth
        get() = if (rotation % 180 == 0) cropArea?.width() ?: baseWidth else cropArea?.height() ?: baseHeight

    val rotatedHeight
        get() = if (rotation % 180 == 0) cropArea?.height() ?: baseHeight else cropArea?.width() ?: baseWidth

    // The setter can only clear the path, whatever value it is given
    @KeepName
    var reversePath: String? = null
        set(value) {
            field = null
        }
    // endregion

    // Stretched parts take the given project size, others their own rotated size
    fun getDisplaySize(projectSize: Size): Size {
        // The cached size object is changed in place and returned, so a Size kept from an earlier
        // call also sees the new values.
        if (fitStretch)
            return projectSize
        val size = size
        if (size != null) {
            size.width = rotatedWidth.toFloat()
            this.size!!.height = rotatedHeight.toFloat()
        } else
            this.size = Size(rotatedWidth.toFloat(), rotatedHeight.toFloat())
        return this.size!!
    }

    fun createCropTransformation(fitSize: Size): CropTransformation? {
        val cropArea = cropArea
        val transformation = when {
            // The crop becomes fractions of the base size: a crop from (100,50) to (500,350) on
            // 1000x500 gives left 0.1, top 0.1, width 0.4, height 0.6.
            cropArea != null -> CropTransformation(
                cropArea.left.toFloat() / baseWidth,
                cropArea.top.toFloat() / baseHeight,
                cropArea.width().toFloat() / baseWidth,
                cropArea.height().toFloat() / baseHeight
            )
            // With no crop, rotation or flip there is nothing to apply, so null is returned even
            // when fitStretch is set.
            !flipHorizontally && !flipVertically && rotation == 0 -> null
            else -> CropTransformation(1f, 1f, CropTransformation.GravityHorizontal.CENTER, CropTransformation.GravityVertical.CENTER, 0)
        }

        // Rotation, flip and scale are applied to whichever transformation was built, with the
        // flip set to happen after crop and rotation.
        return transformation?.apply {
            setRotation(this@VideoPart.rotation.toFloat())
            setFlip(
                this@VideoPart.flipHorizontally,
                this@VideoPart.flipVertically,
                CropTransformation.FlipMode.AFTER_CROP_AND_ROTATE
            )
            // Stretching fills fitSize: fitting 1000x500 into 1920x1080 gives scaleX 1.92 and
            // scaleY 2.16. Parts that are not stretched keep a scale of 1.
            val widthScale = if (this@VideoPart.fitStretch) fitSize.width / this@VideoPart.rotatedWidth else 1f
            val heightScale = if (this@VideoPart.fitStretch) fitSize.height / this@VideoPart.rotatedHeight else 1f
            // A rotated size of 0 gives a non-finite ratio, and that falls back to 1.
            scaleX = if (isNotFinite(widthScale)) 1f else widthScale
            scaleY = if (isNotFinite(heightScale)) 1f else heightScale
        }
    }

    fun postUpdate(project: VideoProject, updateIssues: Boolean = false) {
        // The project is saved before the event is posted. The event carries the linked
        // valid-segment index, which is -1 when there is none.
        project.saveWithDefaults(true)
        val index = findLinkedSegmentIndex(project)
        Event(
            "cmdUpdateVideoPart",
            number = index,
            data = project,
            extra = this,
            flag = updateIssues
        ).post(0L)
    }

    fun replaceVideoOrImage(
        context: Context?,
        project: VideoProject,
        uri: String,
        keepSize: Boolean,
        keepTrim: Boolean,
        onCall: ((Call) -> Unit)?,
        callback: (VideoPart?, Throwable?) -> Unit
    ) {
        // The valid list is taken before the swap, so it still describes the old state when passed
        // to updateParts below.
        val validParts = project.validParts
        val wasInvalid = this !in validParts

        project.createVideoOrImage(
            context,
            uri,
            keepSize,
            keepTrim,
            onCall
        ) { part, e ->
            if (part != null) {
                // The new part takes this part's slot. This part must still be in project.parts;
                // otherwise indexOf gives -1 and the assignment throws.
                project.parts[project.parts.indexOf(this@VideoPart)] = part

                part.reversePath?.let {
                    File(it).delete()
                    part.reversePath = null
                }

                val sourceUri = this@VideoPart.sourceUri
                // The old file is deleted only when path was a separate copy of a different
                // original and the new part comes from another source. For example, an original X
                // stored at a local path is deleted when X is replaced by Y.
                val wasReplaced = sourceUri != null && sourceUri != this@VideoPart.path && sourceUri != part.sourceUri
                if (wasReplaced)
                    this@VideoPart.path?.let { File(it).delete() }

                // A valid part is saved later inside postUpdate, so only an invalid one is saved
                // here.
                if (wasInvalid)
                    project.saveWithDefaults(true)

                // The callback always runs inside uiThread, on success and on failure.
                uiThread {
                    if (wasInvalid)
                        project.updateParts(validParts, updatedPart = part)
                    else
                        part.postUpdate(project, updateIssues = true)

                    callback(part, null)
                }
            } else {
                uiThread { callback(null, e) }
            }
        }
    }

    fun replaceAudio(
        context: Context?,
        project: VideoProject,
        path: String?,
        onCall: ((Call) -> Unit)?,
        callback: (VideoPart?, Throwable?) -> Unit
    ) {
        // The part counts as invalid when it has no path or its file no longer exists.
        val wasInvalid = !(file?.exists() ?: false)

        project.createAudio(context, path, onCall) { part, e ->
            if (part != null) {
                project.parts[project.parts.indexOf(this@VideoPart)] = part

                part.reversePath?.let {
                    File(it).delete()
                    part.reversePath = null
                }

                if (wasInvalid)
                    project.saveWithDefaults(true)

                uiThread {
                    if (wasInvalid) {
                        val index = part.findLinkedSegmentIndex(project)
                        // A part that was invalid is announced as an add at its positionTime
                        // rather than as an update.
                        Event("cmdAddVideoPart", part.positionTime.toString(), index, data = project, extra = part).post(0L)
                    } else
                        part.postUpdate(project, updateIssues = true)

                    callback(part, null)
                }
            } else {
                uiThread { callback(null, e) }
            }
        }
    }

    /**
     * Returns an index into validSegments, or -1. A valid part returns its own index. A video or
     * image that is not valid, and any call with mode NONE, return -1.
     */
    fun findLinkedSegmentIndex(
        project: VideoProject,
        mode: TransitionLinking = TransitionLinking.NEAREST_PREFERRING_NEXT,
        indexOfSegment: Int = project.parts.indexOf(this),
        validSegments: List<VideoPart> = project.validParts
    ): Int {
        if (validSegments.isEmpty())
            return -1
        else if (validSegments.contains(this))
            return validSegments.indexOf(this)
        else if (!isVideo && !isImage && mode != TransitionLinking.NONE) {
            if (isAudio) {
                var foundLinkIndex = -1
                var duration = 0L

                // Adds up the timeline lengths of the valid segments until they reach
                // positionTime. With lengths 2000, 3000 and 4000, a positionTime of 4000 stops at
                // index 1. Anything past the total gives the last index, and 0 gives index 0.
                do {
                    foundLinkIndex++
                    val part = validSegments[foundLinkIndex]
                    val partDuration = (part.defaultDuration / part.effectiveSpeed).toLong()
                    duration += partDuration
                } while (foundLinkIndex < validSegments.lastIndex && duration < positionTime)

                return foundLinkIndex
            } else {
                // Searches outward from indexOfSegment in project.parts, one step further on each
                // side per pass. The preferred side is checked first, so on a tie it wins, because
                // the other side only fills an empty result.
                var i = 1
                var foundLinkIndex = -1
                var goingForward = mode != TransitionLinking.PREVIOUS
                var goingBackward = mode != TransitionLinking.NEXT

                while (foundLinkIndex < 0 && (goingForward || goingBackward)) {
                    val backwardItem = if (!goingBackward) null else project.parts.getOrNull(indexOfSegment - i)
                    val forwardItem = if (!goingForward) null else project.parts.getOrNull(indexOfSegment + i)

                    if (mode == TransitionLinking.PREVIOUS || mode == TransitionLinking.NEAREST_PREFERRING_PREVIOUS) {
                        if (goingBackward) {
                            if (backwardItem != null) {
                                // In the preferred direction, a video or image is taken, and so is
                                // any neighbour for BLANK or FADE. A valid non-visual neighbour
                                // ends that direction. A taken neighbour that is not in
                                // validSegments yields -1 and the search goes on only in the other
                                // direction.
                                if (backwardItem.isVideo || backwardItem.isImage) {
                                    foundLinkIndex = validSegments.indexOf(backwardItem)
                                    goingBackward = false
                                } else if (type == Type.BLANK || type == Type.FADE) {
                                    foundLinkIndex = validSegments.indexOf(backwardItem)
                                    goingBackward = false
                                } else if (backwardItem in validSegments)
                                    goingBackward = false
                            } else
                                goingBackward = false
                        }
                        if (goingForward) {
                            if (forwardItem != null) {
                                // On the secondary side the same rules apply, but a match never
                                // overrides one already found.
                                if (!forwardItem.isVideo && !forwardItem.isImage && type != Type.BLANK && type != Type.FADE) {
                                    if (forwardItem in validSegments)
                                        goingForward = false
                                } else {
                                    if (foundLinkIndex < 0)
                                        foundLinkIndex = validSegments.indexOf(forwardItem)
                                    goingForward = false
                                }
                            } else
                                goingForward = false
                        }
                    } else if (mode == TransitionLinking.NEXT || mode == TransitionLinking.NEAREST_PREFERRING_NEXT) {
                        // Example: parts V0, A1, F2 (this FADE), I3 with valid V0 and I3. In the
                        // first pass I3 is taken and 1 is returned, and A1 is then ignored.
                        if (goingForward) {
                            if (forwardItem != null) {
                                if (forwardItem.isVideo || forwardItem.isImage) {
                                    foundLinkIndex = validSegments.indexOf(forwardItem)
                                    goingForward = false
                                } else if (type == Type.BLANK || type == Type.FADE) {
                                    foundLinkIndex = validSegments.indexOf(forwardItem)
                                    goingForward = false
                                } else if (forwardItem in validSegments)
                                    goingForward = false
                            } else
                                goingForward = false
                        }
                        if (goingBackward) {
                            if (backwardItem != null) {
                                if (!backwardItem.isVideo && !backwardItem.isImage && type != Type.BLANK && type != Type.FADE) {
                                    if (backwardItem in validSegments)
                                        goingBackward = false
                                } else {
                                    if (foundLinkIndex < 0)
                                        foundLinkIndex = validSegments.indexOf(backwardItem)
                                    goingBackward = false
                                }
                            } else
                                goingBackward = false
                        }
                    }

                    i++
                }

                return foundLinkIndex
            }
        } else {
            return -1
        }
    }

    /**
     * A deep copy made through a JSON round trip, so transient fields such as size are not carried
     * over.
     */
    public override fun clone(): VideoPart =
        fromJson(toJsonString(), CloneTypeToken())!!

    enum class TransitionLinking {
        NONE,
        NEAREST_PREFERRING_NEXT,
        NEAREST_PREFERRING_PREVIOUS,
        NEXT,
        PREVIOUS
    }

    /**
     * testKey gives the content description while adding. FADE and AUDIO use the same text in both
     * modes because createTextId defaults to addTextId.
     */
    enum class Type(
        private val testKey: TestKey?,
        @DrawableRes
        override val iconId: Int,
        @StringRes
        val addTextId: Int,
        @StringRes
        val createTextId: Int = addTextId,
        @StringRes
        val transitionTitleId: Int? = null
    ) : OptionItem {
        VIDEO(addVideoPart.button.addVideo, R.drawable.ic_video_library_24dp, R.string.add_video, R.string.start_from_video),
        IMAGE(addVideoPart.button.addImageOrGif, R.drawable.ic_collections_24dp, R.string.add_image_or_gif, R.string.start_from_image_or_gif),
        BLANK(addVideoPart.button.addBlankFrame, R.drawable.ic_format_paint_24dp, R.string.add_blank_frame, R.string.start_from_blank, R.string.blank_frame),
        FADE(addVideoPart.button.addFade, R.drawable.ic_fade_24dp, R.string.add_fade, transitionTitleId = R.string.fade),
        AUDIO(audioPicker.button.addAudio, R.drawable.ic_library_music_24dp, R.string.add_audio),
        /**
         * usesSegments() is read once, when the enum is first initialised, so the ADD label does
         * not change afterwards.
         */
        ADD(null, R.drawable.ic_add_24dp, if (usesSegments()) R.string.add_segment else R.string.add_video) {
            // ADD has no title string and is labelled only by titleId, which follows the adding
            // flag. The other constants use title and have a null titleId.
            override val title: String? = null
            override val titleId: Int?
                get() = if (isAdding) addTextId else createTextId
        };

        override val titleId: Int? = null

        override val contentDescription: String?
            get() = when {
                // While adding, every type reports its own test key. Otherwise only VIDEO, IMAGE,
                // BLANK and ADD have keys, and FADE and AUDIO give null.
                adding -> testKey
                this == VIDEO -> videoSourcePicker.button.startFromVideo
                this == IMAGE -> videoSourcePicker.button.startFromImageOrGif
                this == BLANK -> videoSourcePicker.button.startFromBlank
                this == ADD -> videoSourcePicker.button.addVideo
                else -> null
            }?.key

        override val icon: Drawable? = null

        override val title: String?
            get() = when {
                adding -> ResourceHelper.getString(addTextId)
                // In create mode with showBeta set, every type's create text gets the beta label
                // appended.
                showBeta -> "${ResourceHelper.getString(createTextId)} ${ResourceHelper.getString(R.string.beta)}"
                else -> ResourceHelper.getString(createTextId)
            }

        val hasTransitionTitle
            get() = transitionTitleId != null

        companion object {
            /**
             * These flags are shared by all constants, so setting them changes the titles and
             * descriptions of every Type at once.
             */
            private var adding = false
            private var showBeta = false

            val isAdding: Boolean
                get() = adding

            fun setAdding(adding: Boolean) {
                this.adding = adding
            }

            fun setShowBeta(showBeta: Boolean) {
                this.showBeta = showBeta
            }
        }
    }
}
