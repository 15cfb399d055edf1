/*
 * Decides what happens to a chosen video Media in the design editor. YouTube and library media are
 * placed straight away. Other media either open the YouTube store page, get shared, are uploaded
 * through VideoUploadService, are sent to a Dorderio app as GIFs, or become a VideoProject opened
 * in VideoEditorActivity. The when branches are tried in order, and the first that matches wins.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isVideoOrDorderioEdition
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.selectBrandKitContext
import com.dorderio.app.utilities.shareVideo
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.base.blockUi
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.invitations.R
import app.display.getActivity
import java.io.IOException
import kotlin.text.endsWith
import org.jetbrains.anko.internals.AnkoInternals
import app.core.parseUri

internal class ProceedVideoAction(
  private val video: Media,
  private val activity: DesignEditorActivity,
  private val event: Event,
  private val replacingYouTubeVideo: Boolean
) : () -> Unit {
  override fun invoke() {
    // Path falls back from the parsed fileUrl path to url and then to thumbUrl.
    val path = video.fileUrl?.parseUri?.path ?: video.url ?: video.thumbUrl
    // The extension test ignores case, so "/clip.GIF" also counts as a GIF.
    val isGif = video.confirmedExtension == "gif" || (path != null && path.endsWith(".gif", true))

    when {
      // This branch needs no path, so it is checked before the missing-path case.
      video.type == Media.typeYouTubeVideo || video.type == Media.typeLibrary -> {
        blockUi()

        activity.setAppBarExpanded(true)

        activity.placeSelectedVideos(video, event.flow)
      }
      path == null -> {
        activity.iToastRes(R.string.the_selected_file_seems_to_be_missing)
      }
      // Replacing a YouTube video needs the YouTube app, so only its store page opens here.
      replacingYouTubeVideo && !App.YOUTUBE.isInstalled(activity) -> {
        activity.openAppInStore(App.YOUTUBE.packageName)
      }
      // No video project is made outside the video or Dorderio edition, or when replacing YouTube
      // with a non-GIF that is neither a local URL nor an asset.
      !isVideoOrDorderioEdition() || (replacingYouTubeVideo &&
          !isGif &&
          video.type != Media.typeLocalUrl &&
          video.type != Media.typeAsset)
      -> {
        // Order inside this branch: a non-GIF replacement is shared; a non-GIF in the company flow
        // with assets_manage first asks for a brand-kit context and then uploads; a GIF goes to a
        // Dorderio app; anything else uploads into EDITOR_USER_ASSETS.
        if (!isGif && replacingYouTubeVideo) {
          activity.shareVideo(video)
        } else if (!isGif && isCompanyFlow && isFeatureEnabled("assets_manage")) {
          activity.selectBrandKitContext(true, BrandKitContext.forEditor()) { brandKitContext ->
            activity.startServiceCompat(AnkoInternals.createIntent(activity, VideoUploadService::class.java, *arrayOf<Pair<String, Any?>>(
              "item" to path,
              "argBrandKitContext" to brandKitContext.ordinal,
              "argUseInEditorAfterUploadToBrandKit" to true
            )).setData(null))
          }
        } else if (isGif) {
          // When both apps are installed, DORDERIO_PRO is the one opened.
          when {
            (App.DORDERIO.isInstalled(activity) || App.DORDERIO_PRO.isInstalled(activity)) ->
              activity.getActivity()?.openInApp(if (App.DORDERIO_PRO.isInstalled(activity)) App.DORDERIO_PRO else App.DORDERIO, "${RedirectTarget.ADD_VIDEO.toLowerCaseName()}?type=ADD_EXTRA")
            else ->
              activity.createAlertCompat(R.string.save_gifs_and_export_videos_as_gif) {
                positiveButton(R.string.get_dorderio_for_free) {
                  // Declining only closes the alert.
                  activity.getActivity()?.openAppInStore(App.DORDERIO.packageName)
                }
                negativeButton(android.R.string.cancel) { }
              }.showAlertWithButtonDescriptions()
          }
        } else {
          activity.startServiceCompat(AnkoInternals.createIntent(activity, VideoUploadService::class.java, *arrayOf<Pair<String, Any?>>(
            "item" to path,
            "argBrandKitContext" to BrandKitContext.EDITOR_USER_ASSETS.ordinal,
            "argUseInEditorAfterUploadToBrandKit" to true
          )).setData(null))
        }
      }
      else -> {
        // The progress dialog stays up until the completion callback dismisses it.
        activity.showProgress(R.string.processing)
        // During heavy processing, dismissing the dialog cancels the result. Completion clears
        // that listener before dismissing, so a finished run is not cancelled.
        VideoProject.create(activity, path, false, isGif = isGif, nameWithoutExtension = video.assetName,
          onHeavyProcessing = { result ->
            activity.progressDialog?.setOnDismissListener { result?.cancel() }
          },
          completion = { it, error ->
            activity.progressDialog?.setOnDismissListener(null)
            activity.dismissProgress2()

            when {
              // A new project opens the video editor with argYouTube when replacing. In the
              // company flow with assets_manage, a brand-kit context is chosen first. Otherwise
              // the project opens with EDITOR_USER_ASSETS.
              it != null && replacingYouTubeVideo ->
                AnkoInternals.internalStartActivity(activity, VideoEditorActivity::class.java, arrayOf<Pair<String, Any?>>(
                  "argProjectId" to it.id,
                  "argYouTube" to true
                ))
              it != null && isCompanyFlow && isFeatureEnabled("assets_manage") ->
                activity.selectBrandKitContext(true, BrandKitContext.forEditor()) { brandKitContext ->
                  AnkoInternals.internalStartActivity(activity, VideoEditorActivity::class.java, arrayOf<Pair<String, Any?>>(
                    "argProjectId" to it.id,
                    "argBrandKitContext" to brandKitContext.ordinal
                  ))
                }
              it != null ->
                AnkoInternals.internalStartActivity(activity, VideoEditorActivity::class.java, arrayOf<Pair<String, Any?>>(
                  "argProjectId" to it.id,
                  "argBrandKitContext" to BrandKitContext.EDITOR_USER_ASSETS.ordinal,
                  "argUseInEditorAfterUploadToBrandKit" to true
                ))
              // An IOException is reported as a missing file; other errors get a generic toast.
              error is IOException ->
                activity.iToastRes(R.string.the_selected_file_seems_to_be_missing)
              // When there is neither a project nor an error, the request is reported as
              // cancelled.
              error != null ->
                activity.getActivity().toastCantProcessRequest()
              else ->
                activity.iToastRes(R.string.request_cancelled)
            }
          })
      }
    }
  }
}
