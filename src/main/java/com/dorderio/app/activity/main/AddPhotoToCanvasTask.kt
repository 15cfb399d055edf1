/*
 * Places one Media image on the web-based canvas, running as a background step on an Anko async
 * context. invoke gives the photo a default size if needed, asks the activity to fit and center
 * it, then picks a source. Uploadable media are resized to a local file and sent as base64; all
 * other media are sent by thumbnail URL. Both paths end in addImage, which builds the JSON payload
 * on the UI thread and calls createDesign on the webView. The same upload id goes to both
 * handlers; base64 uploads also register it in backgroundIds, and invoke removes it again if it
 * throws.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.createDesign
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.base64FromImageFile
import com.dorderio.app.utilities.mediaKey
import com.dorderio.core.util.toLowerCaseName
import app.core.logError
import app.core.logInfo
import app.core.logThrowable
import app.core.logVerbose
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import com.dorderio.invitations.R
import java.util.UUID

internal class AddPhotoToCanvasTask(
  private val photo: Media,
  private val canvasSize: Size,
  private val scaleFactor: Float,
  private val editor: DesignEditorActivity,
  private val flow: MediaPickingFlow
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {

  companion object {
    /**
     * Any throwable raised while building or sending the payload is logged and passed to
     * handleEditorError on the UI thread.
     */
    fun addImage(
      aStep: AnkoAsyncContext<DesignEditorActivity>,
      photo: Media,
      joSize: JSONObject,
      joPosition: JSONObject,
      base64UploadId: String,
      flow: MediaPickingFlow,
      joSource: JSONObject
    ) = aStep.uiThread { a ->
      try {
        // Online images without known versions are resized externally, unless they come from photodexia
        joSource.put(
          "external_resize",
          photo.type == Media.typeOnlineUrl && photo.versions == null && photo.url?.contains(
            "photodexia.com/",
            true
          ) != true
        )
        (a.findCachedViewById(R.id.webView) as WebView?)?.createDesign(
          BrandKitAssetType.IMAGE.toLowerCaseName(),
          JSONObject().put("source", joSource).put("size", joSize).put("position", joPosition)
            .put("keep_box_size", true).apply {
              // Only the "sstk" provider adds external_source and external_id, so provider!!
              // cannot fail because it has just matched a non-null string.
              if (photo.provider == "sstk")
                put("external_source", photo.provider!!).put("external_id", photo.licenseId)
            }.toString(),
          AddImageFailureHandler(a, base64UploadId),
          AddImageSuccessHandler(photo, a, flow, base64UploadId)
        )
        // Null marks success, so the let below calls handleEditorError only with a caught
        // throwable.
        null
      } catch (e: Throwable) {
        logThrowable(6, e)
        e
      }?.let { a.handleEditorError(it) }
    }
  }

  override fun invoke(aStep: AnkoAsyncContext<DesignEditorActivity>) {
    // A fresh id is made on every call, even for URL images, but only the base64 path adds it to
    // backgroundIds.
    val base64UploadId = "BASE64_${UUID.randomUUID()}"

    try {
      // photo.size is changed in place, so the caller's Media keeps the default; for example,
      // 0x150 becomes 200x150 before fitting.
      if (photo.size.width == 0f)
        photo.size.width = 200f
      if (photo.size.height == 0f)
        photo.size.height = 200f

      // If the activity has already been collected, weakRef gives null and no image is added.
      aStep.weakRef.get()?.let { a ->
        val (joSize, joPosition) = a.fitSizeAndCenter(photo.size, canvasSize, scaleFactor)
        logVerbose("media.thumbUrl: ${photo.thumbUrl}")

        if (photo.isUploadable) {
          aStep.weakRef.get()?.let { activity ->
            val file = EditorUploader.getRightlySizedImgFromAssetWithFilename(activity, photo,
              EditorUploader.PhotoResizingLogic.Base64Thumb, "transient${photo.mediaKey}")
            // A missing resized file skips the upload and runs MissingFileHandler instead.
            if (file != null && file.exists()) {
              // The id is registered before CanvasRefreshHandler is queued and before encoding
              // starts.
              aStep.weakRef.get()?.backgroundIds?.add(base64UploadId)
              aStep.uiThread(CanvasRefreshHandler)

              // Encoding runs on the background thread; only the createDesign call inside addImage
              // moves to the UI thread.
              val base64 = file.base64FromImageFile()
              logInfo("Editor: addPhotoToCanvas, base64")

              addImage(
                aStep,
                photo,
                joSize,
                joPosition,
                base64UploadId,
                flow,
                JSONObject().put("base_64", base64)
              )
            } else aStep.uiThread(MissingFileHandler)
          }
        } else {
          logInfo("Editor: addPhotoToCanvas, !isUploadable")
          val joSource = JSONObject().put("url", photo.thumbUrl)

          val printStep = editor.printStep
          // Preload is requested only when the editor has a current print step that is still
          // pending.
          if (printStep != null && editor.pendingPrintSteps.contains(printStep))
            joSource.put("preload", photo.thumbUrl)

          addImage(
            aStep,
            photo,
            joSize,
            joPosition,
            base64UploadId,
            flow,
            joSource
          )
        }
      }
    } catch (e: Throwable) {
      logError(Exception("add image failed", e))

      // This is false if the id was never added (URL path, or a failure before registration) or if
      // the activity is gone; AddPhotoFailureHandler gets that flag.
      val removed = aStep.weakRef.get()?.backgroundIds?.remove(base64UploadId) ?: false
      aStep.uiThread(AddPhotoFailureHandler(removed, e))
    }
  }
}
