/*
 * Adds an uploaded video to a brand kit library as an asset, or passes the intent to
 * FileUploadService when no brand kit context is given. It reads the video's metadata and rejects
 * videos it cannot open or that run past the configured limit. Otherwise it uploads the local
 * file, or takes an http item as already uploaded. handleUploaded then creates the asset through
 * FirestarterK and patches it if the server changed its name or folder. It inserts the result into
 * the cached folder list, and either shows a success notification or selects the asset in the
 * editor once its size is known.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import app.model.VideoAsset
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.brandKitLinksById
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.core.util.fetch
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.picasso
import com.dorderio.core.util.VideoProvider
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import com.dorderio.app.utilities.ViewUtils
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import app.display.ResourceHelper
import app.core.startsWithHttp

class VideoUploadService : FileUploadService() {

    override fun handleIntent(intent: Intent) {

        // The extra holds a BrandKitContext ordinal, so 0 picks values()[0], while the default of
        // -1 or any negative value leaves the context null.
        val contextToAddResult = intent.getIntExtra("argBrandKitContext", -1).takeIf { it > -1 }?.let { BrandKitContext.values()[it] }
        val useInEditorAfterUploadToBrandKit = intent.getBooleanExtra(
            "argUseInEditorAfterUploadToBrandKit",
            false
        )
        // A missing folder extra becomes folder 0, which is both sent on the asset and used as the
        // cache key.
        val folderId = intent.getLongExtra("argFolderId", 0L)

        // Without a context, none of the metadata checks or asset creation below run.
        if (contextToAddResult == null)
            super.handleIntent(intent)
        else
            getFileFromIntent(intent) { file ->
                val item = (intent.getStringExtra("item")?.takeIf { it.startsWithHttp })

                // The local file path wins over the remote item; this path names the notifications
                // and is the source of the asset name.
                val path = file?.path ?: item ?: ""

                // Duration and resolution are read from the file; one that can't be read stays at zero
                val (duration, resX, resY) = file?.let { runCatching { VideoProvider.readMetadata(it) }.getOrNull() }
                    ?.let { Triple(it.duration, it.width, it.height) } ?: Triple(0L, 0, 0)

                // An http item skips the duration and readability checks; width and height are
                // zero unless a file was also resolved.
                if (item != null) {
                    handleUploaded(intent, item, path, resX, resY, contextToAddResult, folderId, useInEditorAfterUploadToBrandKit)
                } else if (duration < 1L && resX < 1 && resY < 1) {
                    // All three values at zero mean the metadata could not be read, or there was
                    // no file. This includes the case where both file and item are null.
                    notifyMessage(
                        null,
                        path,
                        ResourceHelper.getString(com.dorderio.invitations.R.string.zui_unable_open_file)
                    )
                } else if (AppConfig.maxVideoDuration in 1L until duration) {
                    // The range test only fires when the limit is positive and below the duration.
                    // With a limit of 60000 ms, a 75000 ms video is rejected with "60" seconds,
                    // while exactly 60000 ms passes because until excludes the upper end. A limit
                    // of 0 disables the check.
                    notifyMessage(
                        null,
                        path,
                        ResourceHelper.getStringWithArgs(com.dorderio.invitations.R.string.videos_are_limited_to_no_longer_than_d_seconds, TimeUnit.MILLISECONDS.toSeconds(AppConfig.maxVideoDuration))
                    )
                } else if (file != null) {
                    // The callback receives the uploaded file's URL, which becomes the asset's
                    // file field.
                    uploadFile(
                        intent,
                        file,
                        path
                    ) {
                        handleUploaded(
                            intent,
                            it,
                            path,
                            resX,
                            resY,
                            contextToAddResult,
                            folderId,
                            useInEditorAfterUploadToBrandKit
                        )
                    }
                }
            }
    }

    override val isUploadAllowed = false

    override val statusFooter: String
        get() = uploadTitle

    /**
     * Shows an indeterminate, non-cancelable notification, builds the asset JSON and posts a
     * create request. It returns the request object, which the callers above ignore.
     */
    private fun handleUploaded(
        intent: Intent,
        url: String,
        path: String,
        width: Int,
        height: Int,
        contextToAddResult: BrandKitContext,
        folderId: Long,
        useInEditorAfterUploadToBrandKit: Boolean
    ): FirestarterK<JSONObject> {
        val assetType = BrandKitAssetType.VIDEO
        val asset = VideoAsset(assetType.toString())
        asset.name = File(path).name

        buildUploadNotification(
            url,
            ResourceHelper.getStringWithArgs(com.dorderio.invitations.R.string.uploading_s, asset.name),
            indeterminate = true,
            cancelable = false,
            ongoing = true,
            silent = true
        )

        // A null cache means the folder's list is not held locally. The asset is then flagged as
        // ordered and gets no explicit order.
        val mutableCache = contextToAddResult.brandKitLinksById[folderId]
        val endpoint = assetType.buildEndpoint(contextToAddResult.isCompany)

        if (mutableCache == null)
            // When a list is cached, the new order is one above its first item. A head order of 7
            // gives 8, and an empty list gives 1.
            asset.ordered = true
        else
            asset.order = (mutableCache.firstOrNull()?.order ?: 0) + 1

        asset.folderId = folderId
        asset.file = url

        Analytics.logSimpleEvent("Add library $assetType")

        return FirestarterK<JSONObject>(
            ResourceHelper.getActivity(this),
            endpoint,
            jsonToRequestBody(asset.toJson()),
            contextToAddResult.endpoint
        ) { createResult ->
            if (createResult.result != null) {
                // Declared var because a successful patch below replaces it with the patched
                // server copy.
                var element = VideoAsset(createResult.result as JSONObject)

                // Copies the server's order into the outgoing asset, so a patch sends the same
                // order rather than the locally computed one.
                asset.ordered = false
                asset.order = element.order

                fun selectInEditor() {
                    // Ends the upload notification before the editor is told which element to use.
                    finishUpload(path, true)
                    Event("cmdBrandKitElementSelected", data = element, extra = contextToAddResult, flow = MediaPickingFlow.EDITOR_VIDEO).post(0L)
                }

                fun complete() {
                    element.justCreated = true

                    // Sizes from the metadata are applied only when both are positive; otherwise
                    // the thumbnail path below may fill them in.
                    if (width > 0 && height > 0) {
                        element.size.let {
                            it.width = width.toFloat()
                            it.height = height.toFloat()
                        }
                    }

                    if (mutableCache != null)
                        // Inserted at index 0, matching the order computed above the previous
                        // first item.
                        mutableCache.add(0, element)

                    if (!useInEditorAfterUploadToBrandKit) {
                        // notificationId(path) serves as the PendingIntent request code, so
                        // uploads of different files get separate redirect intents.
                        val fileId = notificationId(path)
                        val redirectIntent = PendingIntent.getActivity(this@VideoUploadService, fileId,
                            ViewUtils.createIntent(this@VideoUploadService, RedirectActivity::class.java, arrayOf(
                                "index" to RedirectTarget.ADD_VIDEO.ordinal,
                                "item" to contextToAddResult.isCompany.toString())), pendingIntentFlags)

                        notifyUploadSuccess(
                            path,
                            ResourceHelper.getString(com.dorderio.invitations.R.string.finished),
                            nextIntent = redirectIntent
                        ) { notificationBuilder ->
                            notificationBuilder.addAction(
                                com.dorderio.invitations.R.drawable.ic_launch_24dp,
                                ResourceHelper.getStringWithArgs(com.dorderio.invitations.R.string.go_to_s, "'" + ResourceHelper.getString(if (contextToAddResult.isCompany) com.dorderio.invitations.R.string.workspace_assets else com.dorderio.invitations.R.string.my_assets) + "'"),
                                redirectIntent
                            )
                        }
                    } else if (width > 0 && height > 0) {
                        // The size is already known, so the element is selected at once without
                        // waiting for a thumbnail.
                        selectInEditor()
                    } else {
                        // Waits until the thumbnail link is generated, then fetches the bitmap
                        // only to read its size. The element is selected even when the bitmap is
                        // null.
                        pingForLinkThatIsGenerating(
                            element.thumbUrl,
                            this@VideoUploadService,
                            keepPinging = keepPingingFilter
                        ) { _, _ ->
                            picasso.load(element.thumbUrl).fetch(this@VideoUploadService) { _, bitmap ->

                                if (bitmap != null) {
                                    element.size.let {
                                        it.width = bitmap.width.toFloat()
                                        it.height = bitmap.height.toFloat()
                                    }
                                }
                                selectInEditor()
                            }
                        }
                    }

                    // Posted on every completion, including while the thumbnail wait is still
                    // running, so lists refresh before any editor selection.
                    Event("cmdBrandKitItemsUpdated", number = notificationId(path), data = BrandKitAssetType.VIDEO, flag = true).post(0L)
                }

                // If the patch fails, the unpatched element from the create response is still
                // completed.
                if (element.name != asset.name || element.folderId != folderId) {
                    // Created item differs from what was sent, so patch it
                    FirestarterK<JSONObject>(
                        ResourceHelper.getActivity(this@VideoUploadService),
                        "$endpoint/${element.assetId}",
                        jsonToRequestBody(asset.toJson()),
                        contextToAddResult.endpoint,
                        method = MethodType.PATCH
                    ) { fixResult ->
                        if (fixResult.result != null)
                            element = VideoAsset(fixResult.result as JSONObject)

                        complete()
                    }
                } else {
                    complete()
                }
            } else {
                // A call marked successful but with no result shows the connection message; a
                // failed call shows the brand kit access message with a contact action.
                if (createResult.success) {
                    notifyMessage(
                        intent,
                        path,
                        desc = ResourceHelper.getString(com.dorderio.invitations.R.string.please_check_your_connection)
                    )
                } else {
                    notifyMessage(
                        intent,
                        path,
                        desc = ResourceHelper.getString(com.dorderio.invitations.R.string.could_not_access_your_brand_kit),
                        action = FileAction.CONTACT
                    )
                }
            }
        }
    }
}
