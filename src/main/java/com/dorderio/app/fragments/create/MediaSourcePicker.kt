/*
 * Lists the media sources allowed for one MediaPickingFlow, starts the matching picker, and turns
 * what comes back into a Media posted as a cmdMediaSelected event. onCreate reads the flow and
 * option flags from the arguments. itemsCopy filters a fixed source list by those flags, and
 * SourceViewHolder binds each row's icon, label and test key. setViewMargin, given a row index,
 * requests permissions with the App ordinal as request code; an immediate grant or
 * onRequestPermissionsResult then calls openSource, which launches an intent under a request code.
 * onActivityResult decodes each result by code and hands it to returnMedia, which may finish the
 * activity before posting.
 */
package com.dorderio.app.fragments.create

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.display.getStringWithArgs
import app.display.storeString

import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getUploadTempFile
import com.dorderio.app.utilities.getYouTubeId
import com.dorderio.app.utilities.parseSvgOrNull
import com.dorderio.app.utilities.pickYouTubeVideo
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.reportError
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.AudioProvider
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.MediaProvider
import com.dorderio.core.util.UrlFromClipboardActivity
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.createFilePickIntent
import com.dorderio.core.util.describe
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.loadFile
import com.dorderio.core.util.requestPermissionsForFragment
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R

import app.callbacks2.Analytics
import app.callbacks2.AppConfig

import com.dorderio.app.utilities.getSourceMode
import app.core.isUsable
import app.core.logException
import app.core.requireArgs

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread

import app.editor.NestedScrollRecyclerFragment

import com.dorderio.app.utilities.SvgSource

import app.display.setIcon
import app.display.setImageIcon
import app.core.isAlive
import app.display.setTextRes
import com.dorderio.core.util.withArgs

/**
 * Holds per-instance flags that onCreate fills from the fragment arguments; itemsCopy, openSource,
 * both callbacks and the view holder all read them, so they must be set before the list is built
 * or a source is opened.
 */
class MediaSourcePicker : NestedScrollRecyclerFragment<App>() {
    companion object {
        const val initialIndex = 0
    }

    /**
     * Sent with every cmdMediaSelected event, and passed to child picker screens as its ordinal,
     * or -1 when null.
     */
    var brandKitContext: BrandKitContext? = null

    /**
     * When true, hides the clipboard, social and YouTube rows, adds WRITE_EXTERNAL_STORAGE to
     * several video-flow permission requests, sets forceRealPath on the video and audio fetchers,
     * and makes any denial show a storage toast.
     */
    var disableOnlineOptions = false

    /**
     * Element mode, forced false for audio flows: shows the SVG row, hides camera, Google Photos
     * and social rows, selects element test keys, and is passed to the gallery pick intent and as
     * the event's flag.
     */
    var addOwnElements = false

    /**
     * Stays null unless a video flow received argYouTube; only an explicit true lets the clipboard
     * row appear in a video flow.
     */
    var youTubeArgument: Boolean? = null

    /**
     * Shows the fade transition row, and only in video flows; forced false for audio flows.
     */
    var offerVideoTransitions = false

    /**
     * Shows the GIF file row; forced false for audio flows.
     */
    var offerSeparateGifOption = false

    override val screen = Screen.MEDIA_SOURCE_PICKER

    /**
     * Replaced in onCreate by argMediaPickingFlow when that argument is present; it chooses
     * intents, request codes, permissions and labels.
     */
    var flow = MediaPickingFlow.EDITOR_IMAGE

    /**
     * Replaced by getSourceMode() when that is non-null. "ADD_EXTRA" makes a fresh instance open a
     * file picker at once, and makes a cancelled SVG pick finish the activity.
     */
    var sourceMode = "ADD"

    /**
     * Only on a fresh start (no saved state) does ADD_EXTRA skip the list and open the file picker
     * straight away: GIF for video flows, SVG otherwise. A restored instance does not reopen it,
     * so recreating the fragment launches no second picker.
     */
    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)

        if (savedInstanceState == null)
            when (sourceMode) {
                "ADD_EXTRA" -> {
                    openSource(if (flow.isVideo) App.GIF else App.SVG)
                }
            }
    }

    /**
     * Copies picked content into the upload temp file and returns it as an SVG asset. With
     * fromGalleryPicker false (the SVG picker, code 9004), any acquired file is taken as SVG. With
     * true (an image pick that could not be decoded), a file named .svg is taken directly, and any
     * other name is parsed off the main thread first. A failed parse gives the generic error
     * toast; a null file gives the missing-file toast.
     */
    fun fetchSvg(data: Intent, fromGalleryPicker: Boolean) {
        // The progress dialog opened here gets the display name once fileFrom reports it.
        showProgress(R.string.loading)

        val file = getUploadTempFile()

        // getUploadTempFile can return null; the else branch then shows a toast chosen by where
        // the pick came from.
        if (file != null) {
            activity?.fileFrom(
                data,
                file,
                true,
                acquiredFileName = { displayName ->
                    progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, displayName))
                },
                acquiredFile = { file, _ ->
                    if (file != null && (!fromGalleryPicker || file.extension.equals("svg", true))) {
                        // The copy finishes later, so the fragment may already be detached; in
                        // that case the result is dropped.
                        if (isAttachedSafe()) {
                            returnMedia(
                                Media(Media.typeAsset).apply {
                                    // The temp file stands for the asset: its name becomes
                                    // assetId, its path becomes both mediaId and fileUrl, and the
                                    // extension is set to svg whatever the file is called.
                                    isSelected = true
                                    confirmedExtension = "svg"
                                    assetId = file.name
                                    epochDate = file.lastModified()
                                    mediaId = file.path
                                    fileUrl = file.path
                                }
                            )
                        }
                    } else if (file != null && fromGalleryPicker) {
                        // Not named .svg, so check whether the content parses as SVG
                        doAsyncLogged {
                            // A non-null parse result is the content check: the file is treated as
                            // SVG even though its name does not end in .svg.
                            if (parseSvgOrNull(SvgSource(file)) != null) {
                                // The fragment is taken from the callback argument and checked
                                // again, because the parse ran off the main thread and the
                                // fragment may be gone by now.
                                uiThread { screen ->
                                    if (screen.isAttachedSafe())
                                        screen.returnMedia(
                                            Media(Media.typeAsset).apply {
                                                isSelected = true
                                                confirmedExtension = "svg"
                                                assetId = file.name
                                                epochDate = file.lastModified()
                                                mediaId = file.path
                                                fileUrl = file.path
                                            }
                                        )
                                }
                            }
                            else
                                uiThread { screen ->
                                    if (screen.isAttachedSafe())
                                        screen.showFragmentToast(R.string.we_could_not_process_your_request_at_this_time)
                                }
                        }
                    } else if (isAttachedSafe()) {
                        showFragmentToast(R.string.the_selected_file_seems_to_be_missing)
                    }
                }
            )
        } else if (isAttachedSafe()) {
            showFragmentToast(if (fromGalleryPicker) R.string.please_use_another_app_as_the_source else R.string.we_could_not_process_your_request_at_this_time)
        }
    }


    /**
     * Every row uses the same holder type, whatever the viewType.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int) = SourceViewHolder(v)

    /**
     * True in element mode and in the two library flows; it gates the SVG row and the SVG retry
     * when a picked image cannot be decoded.
     */
    fun isLibraryOrElementFlow() =
        addOwnElements || flow == MediaPickingFlow.LIBRARY_LOGO || flow == MediaPickingFlow.LIBRARY_ICON

    /**
     * Builds the visible rows by filtering a fixed, ordered list with include(). Example: a video
     * flow with offerVideoTransitions true, disableOnlineOptions false and youTubeArgument null
     * keeps TRANSITION_FADE and YOUTUBE. It also keeps CAMERA, GALLERY and the cloud apps when
     * isInstalledFor passes. It drops CLIPBOARD because youTubeArgument is not true, and
     * MICROPHONE because the flow is not audio. SVG stays only if isLibraryOrElementFlow().
     */
    override val itemsCopy: List<App> get() {
        fun App.include(): Boolean {
            return when (this) {
                App.TRANSITION_FADE -> flow.isVideo && offerVideoTransitions
                App.GIF -> offerSeparateGifOption
                App.SVG -> isLibraryOrElementFlow()
                // Camera and Google Photos need the app installed, and are hidden in audio flows
                // and in element mode.
                App.CAMERA, App.GOOGLE_PHOTOS -> {
                    !flow.isAudio && isInstalledFor(this@MediaSourcePicker) && !addOwnElements
                }
                App.MICROPHONE -> flow.isAudio
                App.CLIPBOARD -> (!flow.isVideo || youTubeArgument == true) && !disableOnlineOptions
                App.THIS, App.FACEBOOK, App.INSTAGRAM -> !flow.isVideo && !disableOnlineOptions && !addOwnElements
                App.YOUTUBE -> flow.isVideo && !disableOnlineOptions
                else -> isInstalledFor(this@MediaSourcePicker)
            }
        }

        // The order of this list is the row order on screen.
        return listOf(
            App.TRANSITION_FADE, App.SVG, App.GIF, App.CAMERA, App.MICROPHONE, App.GALLERY, App.CLIPBOARD,
            App.YOUTUBE, App.GOOGLE_PHOTOS, App.GOOGLE_DRIVE, App.ONEDRIVE, App.DROPBOX
        ).filter { it.include() }
    }

    /**
     * Launches the picker for a source. Each result returns to onActivityResult under its own
     * request code: 99 image, 98 video, 97 audio, 9004 SVG file, 9005 GIF file. The clipboard
     * activity is matched by its result action instead. YouTube, the audio-flow microphone and the
     * in-app screens do not use activity results.
     */
    fun openSource(app: App) {
        when (app) {
            App.SVG -> {
                val intent = createFilePickIntent("image/svg+xml")
                startActivityForResult(intent, 9004)
            }
            App.GIF -> {
                val intent = createFilePickIntent("image/gif")
                startActivityForResult(intent, 9005)
            }
            // Both capture rows share this branch; the flow chooses video recording, photo
            // capture, or (in audio flows) no intent at all.
            App.CAMERA, App.MICROPHONE -> { // Capture selected
                if (flow.isVideo) {
                    val activity = activity ?: return

                    // The recording goes to VideoProvider.contentUri, with write permission
                    // granted to the receiving app. It comes back under code 98, the same code the
                    // gallery video branch uses.
                    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        .putExtra(MediaStore.EXTRA_OUTPUT, VideoProvider.contentUri)
                    startActivityForResult(MediaProvider.createChooser(intent, activity, R.string.record_a_video), 98)
                } else if (flow.isAudio) {
                    // Audio flows launch nothing here: an empty Media is returned at once.
                    returnMedia(
                        Media(Media.typeEmpty)
                    )
                } else {
                    val activity = activity ?: return

                    val intent = ImageProvider.createCaptureIntent()
                    startActivityForResult(MediaProvider.createChooser(intent, activity, R.string.take_a_photo), 99)
                }
            }
            App.CLIPBOARD -> {
                val activity = activity ?: return

                // The request code is the ordinal, but onActivityResult recognises this result by
                // its action_get_url_from_clipboard action. The error extra picks the message for
                // video or image flows.
                startActivityForResult(
                    activity.intentFor<UrlFromClipboardActivity>(
                        "error" to if (flow.isVideo) R.string.no_valid_video_url_in_clipboard else R.string.no_valid_image_url_in_clipboard
                    ),
                    app.ordinal
                )
            }
            // These three open child screens inside this fragment instead of another activity.
            App.THIS -> openScreen(Screen.PLATFORM_PHOTO_PICKER)
            App.FACEBOOK -> openScreen(Screen.FACEBOOK_PHOTO_PICKER)
            App.INSTAGRAM -> openScreen(Screen.INSTAGRAM_PHOTO_PICKER)
            // The YouTube picker passes its Media straight to returnMedia.
            App.YOUTUBE -> activity?.pickYouTubeVideo(onVideoSelected = this::returnMedia)
            // Gallery and Google Drive both go through a system chooser, so any handler can
            // answer. The request code follows the flow: 98 video, 97 audio, 99 image.
            App.GALLERY, App.GOOGLE_DRIVE -> {
                // Gallery selected
                if (flow.isVideo) {
                    val activity = activity ?: return

                    startActivityForResult(MediaProvider.createChooser(VideoProvider.createPickerIntent(), activity, R.string.pick_from_gallery), 98)
                } else if (flow.isAudio) {
                    val activity = activity ?: return

                    val intent = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("audio/*")
                    startActivityForResult(MediaProvider.createChooser(intent, activity, R.string.pick_from_gallery), 97)
                } else {
                    val activity = activity ?: return

                    // Only this branch passes addOwnElements to the image pick intent; the per-app
                    // branch below always passes false.
                    val intent = ImageProvider.createPickIntent(addOwnElements)
                    startActivityForResult(MediaProvider.createChooser(intent, activity, R.string.pick_from_gallery), 99)
                }
            }
            else -> { // Other app selected: open its own picker
                // Any other app is targeted with setPackage, so no chooser appears and only that
                // package can answer. Request codes match the gallery branch.
                if (flow.isVideo) {
                    val intent = VideoProvider.createPickerIntent()
                        .setPackage(app.packageName)
                    startActivityForResult(intent, 98)
                } else if (flow.isAudio) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("audio/*")
                        .setPackage(app.packageName)
                    startActivityForResult(intent, 97)
                } else {
                    val intent = ImageProvider.createPickIntent(false)
                        .setPackage(app.packageName)
                    startActivityForResult(intent, 99)
                }
            }
        }
    }

    /**
     * Delivers a picked Media to cmdMediaSelected listeners. The editor image, background, video
     * and audio flows keep the activity open only when it is an EditorActivity and not a
     * ContainerActivity; otherwise the activity finishes first. The event is posted with 500L
     * outside those four editor flows, and with 0L inside them.
     */
    fun returnMedia(media: Media) {
        if (flow == MediaPickingFlow.EDITOR_AUDIO)
            // In the editor audio flow, the AUDIO_PARTS page is removed from the pager before the
            // result goes out.
            pager?.removePage(Screen.AUDIO_PARTS)

        val closeFragment = flow != MediaPickingFlow.EDITOR_IMAGE &&
                flow != MediaPickingFlow.EDITOR_BACKGROUND &&
                flow != MediaPickingFlow.EDITOR_VIDEO &&
                flow != MediaPickingFlow.EDITOR_AUDIO

        // Example: LIBRARY_LOGO gives closeFragment true, so the activity finishes and the event
        // goes out with post(500L). EDITOR_VIDEO in an EditorActivity that is not a
        // ContainerActivity stays open and posts with 0L.
        if (closeFragment || activity !is EditorActivity || activity is ContainerActivity)
            activity?.finish()
        Event("cmdMediaSelected", flow = flow, data = brandKitContext, flag = addOwnElements, media = media).post(if (closeFragment) 500L else 0L)
    }

    /**
     * Opens a child picker screen in childContainer. It passes the flow by name and the brand kit
     * context by ordinal (-1 for none), using the same keys and encoding that onCreate reads back.
     */
    fun openScreen(screen: Screen) {
        val fragment = screen.create()
        fragment.withArgs(
            "argMediaPickingFlow" to flow.name,
            "argBrandKitContext" to (brandKitContext?.ordinal ?: -1)
        )
        showChildScreen(fragment, R.id.childContainer, Transition.RIGHT, true)
    }

    /**
     * Given a row index, logs an analytics event and then starts that source. Permissions are
     * requested with the App ordinal as request code. When requestPermissionsForFragment returns
     * true, the source opens at once; otherwise onRequestPermissionsResult maps that code back to
     * the App.
     */
    override fun setViewMargin(v: View, indexInContainer: Int) {
        val app = items[indexInContainer]

        Analytics.logEvent("Media source clicked", mapOf("flow" to flow.toLowerCaseName(), "item" to app.toLowerCaseName()))

        when (app) {
            // Camera permissions grow with the flow: photos need CAMERA only, video adds
            // READ_EXTERNAL_STORAGE, and video with disableOnlineOptions also adds
            // WRITE_EXTERNAL_STORAGE.
            App.CAMERA -> {
                if (if (flow.isVideo && disableOnlineOptions)
                        requestPermissionsForFragment(app.ordinal,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    else if (flow.isVideo)
                        requestPermissionsForFragment(app.ordinal,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    else
                        requestPermissionsForFragment(app.ordinal,
                            Manifest.permission.CAMERA
                        )
                )
                    openSource(app)
            }
            App.MICROPHONE -> {
                // The microphone row always asks for recording plus both storage permissions.
                if (requestPermissionsForFragment(
                        app.ordinal,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
                    openSource(app)
            }
            // These file sources need storage read access; video flows with disableOnlineOptions
            // also ask for write access.
            App.GIF,
            App.GALLERY,
            App.GOOGLE_PHOTOS,
            App.DROPBOX -> {
                if (if (flow.isVideo && disableOnlineOptions)
                        requestPermissionsForFragment(app.ordinal,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    else
                        requestPermissionsForFragment(app.ordinal,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                )
                    openSource(app)
            }
            // Transitions need no picker: the App name minus the TRANSITION_ prefix names the
            // VideoPart.Type, so TRANSITION_FADE gives VideoPart.Type.FADE, which must exist or
            // valueOf throws. The activity finishes unless this is the editor video flow in an
            // EditorActivity that is not a ContainerActivity. The event is delayed with 500L only
            // outside the editor video flow.
            App.TRANSITION_FADE -> {
                val isEditorVideo = flow == MediaPickingFlow.EDITOR_VIDEO

                if (!isEditorVideo || activity !is EditorActivity || activity is ContainerActivity)
                    activity?.finish()
                Event(
                    "cmdTransitionSelected",
                    data = VideoPart.Type.valueOf(app.name.removePrefix("TRANSITION_")),
                    flow = flow
                ).post(if (isEditorVideo) 0L else 500L)
            }
            else -> {
                // Only YouTube in a video flow is gated by storage permissions here; every other
                // source reaching this branch opens directly. Since flow.isVideo already holds,
                // the inner test reduces to disableOnlineOptions choosing read-only or read plus
                // write.
                if (flow.isVideo && app == App.YOUTUBE && !(if (flow.isVideo && disableOnlineOptions)
                        requestPermissionsForFragment(app.ordinal,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    else
                        requestPermissionsForFragment(app.ordinal,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ))
                )
                    return

                openSource(app)
            }
        }
    }

    /**
     * Turns each picker result into a Media by request code. Results other than RESULT_OK are
     * ignored, except for the SVG picker. The fetchers call back later, and a null from them leads
     * to a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            val activity = activity ?: return

            // Size, rotation and mirroring are copied from the fetched image, isCheckedExif is set
            // to true, and assetId holds the file size as text.
            ImageProvider.fetchImage(data, activity, R.string.loading) { image ->
                if (image != null) {
                    returnMedia(
                        Media(Media.typeAsset).apply {
                            isSelected = true
                            assetId = image.fileSize.toString()
                            epochDate = image.timestamp
                            mediaId = image.uri.toString()
                            fileUrl = image.uri.toString()
                            size = Size(image.width, image.height)
                            orientation = image.rotation
                            flippedHorizontally = image.mirroredHorizontally
                            flippedVertically = image.mirroredVertically
                            isCheckedExif = true
                        }
                    )
                } else if (isLibraryOrElementFlow() && data?.data != null) {
                    fetchSvg(data, true)
                } else {
                    // A failed camera capture gets the generic error; a failed pick suggests
                    // choosing another app.
                    showFragmentToast(
                        if (data?.action == MediaStore.ACTION_IMAGE_CAPTURE)
                            R.string.we_could_not_process_your_request_at_this_time
                        else
                            R.string.please_use_another_app_as_the_source
                    )
                }
            }
        } else if (requestCode == 98 && resultCode == Activity.RESULT_OK) {
            val activity = activity ?: return

            // forceRealPath follows disableOnlineOptions.
            VideoProvider.fetchVideo(data, activity, R.string.loading, forceRealPath = disableOnlineOptions) { video ->
                if (video != null) {
                    returnMedia(
                        Media(Media.typeAsset).apply {
                            isSelected = true
                            assetId = video.rotation.toString()
                            epochDate = video.metadata.timestamp
                            mediaId = video.uri.toString()
                            fileUrl = video.uri.toString()
                            thumbUrl = video.thumbnailUri.toString()
                            size = Size(video.metadata.width, video.metadata.height)
                            orientation = video.metadata.rotation
                        }
                    )
                } else {
                    // As with images, a failed capture gets the generic error and a failed pick
                    // suggests another app.
                    showFragmentToast(
                        if (data?.action == MediaStore.ACTION_VIDEO_CAPTURE)
                            R.string.we_could_not_process_your_request_at_this_time
                        else
                            R.string.please_use_another_app_as_the_source
                    )
                }
            }
        } else if (requestCode == 97 && resultCode == Activity.RESULT_OK) {
            val activity = activity ?: return

            // Audio uses the same forceRealPath rule as video; any failure, capture or not,
            // suggests another source app.
            AudioProvider.fetchAudio(data, activity, R.string.loading, forceRealPath = disableOnlineOptions) { audio ->
                if (audio != null) {
                    returnMedia(
                        Media(Media.typeAsset).apply {
                            isSelected = true
                            assetId = audio.sourceType.toString()
                            epochDate = audio.metadata.time
                            mediaId = audio.uri.toString()
                            fileUrl = audio.uri.toString()
                        }
                    )
                } else {
                    showFragmentToast(R.string.please_use_another_app_as_the_source)
                }
            }
        } else if (requestCode == 9004 && isUsable()) {
            // An OK result with a URI goes to fetchSvg. An OK result without one is logged with
            // the intent described and shown as an error. A cancel in ADD_EXTRA mode finishes the
            // activity, since that mode skipped the list; any other cancel does nothing.
            when {
                resultCode == Activity.RESULT_OK && data?.data != null ->
                    fetchSvg(data, false)

                resultCode == Activity.RESULT_OK && data != null -> {
                    Exception("Failed to create SVG from intent ${data.describe()}").let {
                        logException(it)
                    }

                    showFragmentToast(R.string.we_could_not_process_your_request_at_this_time)
                }

                sourceMode == "ADD_EXTRA" ->
                    activity?.finish()
            }
        } else if (requestCode == 9005 && resultCode == Activity.RESULT_OK && data != null && isUsable()) {
            // A GIF is copied to the upload temp file and then decoded to read its width and
            // height; an intent without a URI is logged and shown as an error.
            if (data.data != null) {
                showProgress(R.string.loading)

                val file = getUploadTempFile()

                if (file != null) {
                    activity?.fileFrom(
                        data,
                        file,
                        true,
                        acquiredFileName = { displayName ->
                            progressDialog?.setProgressMessage(
                                getStringWithArgs(
                                    R.string.fetching_file_s,
                                    displayName
                                )
                            )
                        },
                        acquiredFile = { file, inaccessibleExternalPath ->
                            if (file != null) {
                                // isAlive is checked before the decode starts and isAttachedSafe
                                // after it finishes, because both the copy and the decode complete
                                // later.
                                if (isAlive()) {
                                    loadFile(file).fetch(this) { _, it ->
                                        if (it != null) {
                                            if (isAttachedSafe()) {
                                                // When fileFrom reports an external path that could
                                                // not be read directly, that path is stored in prefs
                                                // under prefsKeyOriginalPathForPath_ followed by the
                                                // temp file's path.
                                                if (inaccessibleExternalPath != null)
                                                    prefs.storeString("prefsKeyOriginalPathForPath_${file.path}", inaccessibleExternalPath)

                                                returnMedia(
                                                    Media(Media.typeAsset).apply {
                                                        isSelected = true
                                                        confirmedExtension = "gif"
                                                        assetId = file.name
                                                        epochDate = file.lastModified()
                                                        mediaId = file.path
                                                        fileUrl = file.path
                                                        size = Size(it.width, it.height)
                                                    }
                                                )
                                            }

                                            // The decoded image is needed only for its size, and
                                            // it is recycled whether or not the fragment was still
                                            // attached.
                                            it.recycle()
                                        } else if (isAttachedSafe()) {
                                            showFragmentToast(R.string.we_could_not_process_your_request_at_this_time)
                                        }
                                    }
                                }
                            } else if (isAttachedSafe()) {
                                showFragmentToast(R.string.the_selected_file_seems_to_be_missing)
                            }
                        }
                    )
                } else if (isAttachedSafe()) {
                    showFragmentToast(R.string.we_could_not_process_your_request_at_this_time)
                }
            } else {
                Exception("Failed to create GIF from intent ${data.describe()}").let {
                    logException(it)
                }

                showFragmentToast(R.string.we_could_not_process_your_request_at_this_time)
            }
        } else if (data?.action == "action_get_url_from_clipboard" && resultCode == Activity.RESULT_OK && isUsable()) {
            val media = Media(Media.typeOnlineUrl).apply {
                url = data?.dataString

                mediaId = url
            }

            if (flow.isVideo) {
                media.url!!.getYouTubeId()?.let {
                    media.type = Media.typeYouTubeVideo
                    media.assetId = it
                    media.mediaId = it
                    media.thumbUrl = "https://img.youtube.com/vi/$it/mqdefault.jpg"
                }
            } else {
                media.thumbUrl = media.url
            }

            returnMedia(media)
        }
    }

    /**
     * Reads the picker configuration from the arguments. The flow must be a valid MediaPickingFlow
     * name, and a non-negative argBrandKitContext must be a valid BrandKitContext ordinal, or the
     * lookups throw. A value of -1 or an absent key means no context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (requireArgs().containsKey("argMediaPickingFlow")) {
            flow = MediaPickingFlow.valueOf(requireArgs().getString("argMediaPickingFlow")!!)
        }

        brandKitContext = requireArgs().getInt("argBrandKitContext", -1).takeIf { it >= 0 }?.let(BrandKitContext.values()::get)

        sourceMode = getSourceMode() ?: sourceMode
        disableOnlineOptions = requireArgs().getBoolean("argDisableOnlineOptions")
        // Element mode, transitions and the GIF row are forced off in audio flows whatever the
        // arguments say; these lines depend on flow, so flow must be read above them.
        addOwnElements = !flow.isAudio && requireArgs().getBoolean("argAddOwnElements")
        // argYouTube is read only in video flows and only when present, so youTubeArgument stays
        // null otherwise.
        if (flow.isVideo && arguments?.containsKey("argYouTube") == true)
            youTubeArgument = requireArguments().getBoolean("argYouTube")
        offerVideoTransitions = !flow.isAudio && requireArgs().getBoolean("argOfferVideoTransitions")
        offerSeparateGifOption = !flow.isAudio && requireArgs().getBoolean("argOfferSeparateGifOption")
    }

    /**
     * The cached views belong to the destroyed hierarchy, so the cache is emptied and no stale
     * view can be returned later.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    /**
     * Continues a source after a permission request whose code is the App ordinal set in
     * setViewMargin. In disableOnlineOptions mode a denial first shows a storage toast here, so it
     * can produce that toast as well as a branch-specific one below.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The default is the audio message; the gallery branch below switches it to the video or
        // images message depending on the flow and the source.
        var messageId = R.string.s_needs_this_permission_for_you_to_access_audio_files_from_your_sd_card

        if (disableOnlineOptions && grantResults.anyDenied()) {
            showFragmentToast(
                getStringWithArgs(
                    when {
                        flow.isVideo -> R.string.s_needs_this_permission_for_you_to_access_videos_from_your_sd_card
                        flow.isAudio -> R.string.s_needs_this_permission_for_you_to_access_audio_files_from_your_sd_card
                        else -> R.string.s_needs_this_permission_for_you_to_access_images_from_your_sd_card
                    },
                    AppConfig.appName()
                )
            )
        }

        // Request codes are App ordinals
        val app = try {
            // A request code outside App's range throws here; it is logged and reported, and the
            // method returns without opening anything.
            App.values()[requestCode]
        } catch (e: Throwable) {
            logException(e)
            activity?.reportError(exception = e)
            null
        } ?: return

        when (app) {
            // For these sources a denial shows a message but still opens the source, except in
            // video flows with disableOnlineOptions. Example: GIF denied in a video flow gets the
            // images message, because GIF is excluded from the video message. An empty result
            // array, which Android delivers when the request is interrupted, opens nothing.
            App.GALLERY, App.GIF, App.GOOGLE_PHOTOS -> {
                if (grantResults.anyDenied()) {
                    if (flow.isVideo && app != App.GIF)
                        messageId = R.string.s_needs_this_permission_for_you_to_access_videos_from_your_sd_card
                    else if (!flow.isAudio)
                        messageId = R.string.s_needs_this_permission_for_you_to_access_images_from_your_sd_card

                    showFragmentToast(getStringWithArgs(messageId, AppConfig.appName()))

                    if (!flow.isVideo || !disableOnlineOptions)
                        openSource(app)
                } else if (grantResults.isNotEmpty()) {
                    openSource(app)
                }
            }
            App.CAMERA -> {
                // Camera opens only when no permission was denied; a denial shows nothing here.
                if (!grantResults.anyDenied())
                    openSource(app)
            }
            App.MICROPHONE -> {
                if (grantResults.anyDenied())
                    showFragmentToast(R.string.please_accept_all_the_requested_permissions_to_continue)
                else
                    openSource(app)
            }
            else -> when {
                // The first matching case wins. Video and audio denials name the source through
                // app.title, and a Dropbox denial in other flows gets its own message. Otherwise a
                // non-empty result opens the source, including an image-flow denial for an app
                // other than Dropbox.
                flow.isVideo && grantResults.anyDenied() -> showFragmentToast(
                    getStringWithArgs(
                        R.string.s1_needs_this_permission_for_you_to_access_videos_from_s2,
                        AppConfig.appName(),
                        app.title
                    )
                )
                flow.isAudio && grantResults.anyDenied() -> showFragmentToast(
                    getStringWithArgs(
                        R.string.s1_needs_this_permission_for_you_to_access_audio_files_from_s2,
                        AppConfig.appName(),
                        app.title
                    )
                )
                app == App.DROPBOX && grantResults.anyDenied() -> showFragmentToast(
                    getStringWithArgs(
                        R.string.s_needs_this_permission_for_you_to_access_images_from_dropbox,
                        AppConfig.appName()
                    )
                )
                grantResults.isNotEmpty() -> openSource(app)
            }
        }
    }

    /**
     * Maps view ids to views of the current hierarchy only; clearViewCache in onDestroyView keeps
     * it that way.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * A null lookup is not stored, so an id missing from the layout is searched again on each
     * call.
     */
    override fun findViewByIdCached(id: Int): View? = viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * The rows come from itemsCopy in full, so there is no loading state and no further pages.
     */
    override val isLoading get() = false

    override val isPaginationEnabled get() = false

    override val layoutRes get() = R.layout.fragment_media_source_picker

    /**
     * Every row uses the same item layout, whatever its viewType.
     */
    override fun getLayoutRes(viewType: Int) = R.layout.item_image_source

    /**
     * Binds one source row: its test key, icon and label, each chosen from the App and the
     * enclosing fragment's flow flags.
     */
    inner class SourceViewHolder(v: View) : BaseItemHolder(v, true) {
        private val icon: ImageView = v.findViewById(R.id.ivIcon)
        private val label: TextView = v.findViewById(R.id.tvSource)

        override fun bindItem(position: Int, item: App) {
            // Each source takes a test key from the picker group matching the flow; a source with
            // no key resets it, so a recycled row view does not keep the key of the App it showed
            // before.
            val app = item
            (when (app) {
                App.TRANSITION_FADE -> videoPicker.button.addFade
                App.SVG -> if (addOwnElements) elementPicker.button.svg else imagePicker.button.svg
                App.GIF -> if (flow.isVideo) videoPicker.button.gif else imagePicker.button.gif
                App.CAMERA -> if (flow.isVideo) videoPicker.button.recordAVideo else imagePicker.button.takeAPhoto
                App.MICROPHONE -> audioPicker.button.recordAudio
                App.GALLERY -> if (flow.isVideo) videoPicker.button.pickFromGallery else if (flow.isAudio) audioPicker.button.pickFromGallery else if (addOwnElements) elementPicker.button.pickFromGallery else imagePicker.button.pickFromGallery
                App.CLIPBOARD -> if (flow.isAudio) audioPicker.button.useLinkFromClipboard else if (addOwnElements) elementPicker.button.useLinkFromClipboard else imagePicker.button.useLinkFromClipboard
                App.YOUTUBE -> videoPicker.button.youTube
                App.GOOGLE_PHOTOS -> if (flow.isVideo) videoPicker.button.googlePhotos else imagePicker.button.googlePhotos
                App.GOOGLE_DRIVE -> if (flow.isVideo) videoPicker.button.googleDrive else if (flow.isAudio) audioPicker.button.googleDrive else if (addOwnElements) elementPicker.button.googleDrive else imagePicker.button.googleDrive
                App.ONEDRIVE -> if (flow.isVideo) videoPicker.button.oneDrive else if (flow.isAudio) audioPicker.button.oneDrive else if (addOwnElements) elementPicker.button.oneDrive else imagePicker.button.oneDrive
                App.DROPBOX -> if (flow.isVideo) videoPicker.button.dropBox else if (flow.isAudio) audioPicker.button.dropBox else if (addOwnElements) elementPicker.button.dropBox else imagePicker.button.dropBox
                else -> null
            })?.set(itemView) ?: itemView.resetTestKey()

            // Gallery is the only source whose icon changes with the flow; every other source uses
            // its monochromatic icon.
            icon.setImageIcon(
                when {
                    app != App.GALLERY -> app.monochromaticIcon
                    flow.isVideo -> R.drawable.ic_video_library_24dp
                    flow.isAudio -> R.drawable.ic_library_music_24dp
                    else -> app.monochromaticIcon
                }
            )

            // SVG and GIF use the enum name itself as label text; the others use a string resource
            // or app.title.
            when (app) {
                App.THIS -> label.setTextRes(R.string.previously_uploaded)
                App.SVG,
                App.GIF -> label.text = app.name
                App.CAMERA -> label.setTextRes(if (flow.isVideo) R.string.record_a_video else R.string.take_a_photo)
                App.MICROPHONE -> label.setTextRes(R.string.record_audio)
                App.GALLERY -> label.setTextRes(R.string.pick_from_gallery)
                App.CLIPBOARD -> label.setTextRes(R.string.use_link_from_clipboard)
                App.YOUTUBE -> label.setTextRes(R.string.link_to_youtube_video)
                else -> label.text = app.title
            }
        }
    }
}
