/*
 * Decides how an element is placed once its target size is known. A paid element with no
 * background removals and no deferred event so far is parked as the activity's deferred event, and
 * a save is requested. Otherwise the first matching case of the when wins. Elements from an
 * external provider become licensed vectors or online photos, and an element whose url equals its
 * id becomes a sticker. Other elements with a size become icons. An element matching none of
 * these, such as a non-provider element with a null size, is silently dropped.
 */
package com.dorderio.app.activity.main

import app.util.createDesignWithCallbacks
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.fitSize
import com.dorderio.core.util.toLowerCaseName
import kotlinx.android.synthetic.main.activity_design_editor.webView
import org.json.JSONObject

internal class ElementSizeHandler(private val element: EditorElement, private val activity: DesignEditorActivity, private val previouslyDeferredEvent: Event?, private val event: Event) :
        Function1<Size, Unit> {
    override fun invoke(size: Size) {
        // The previouslyDeferredEvent check stops an event that has already been deferred from
        // being deferred again.
        if (element.paid && activity.backgroundRemovals.isEmpty() && previouslyDeferredEvent == null) {
            activity.deferredEvent = event
            activity.performActionOnSave(DesignEditorActivity.ActionOnSave.DEFER_EVENT)
        }
        else {
            when {
                element.provider != null && element.provider != "noun_project" -> {
                    // Returns early when the license payment flow takes over; nothing is placed in
                    // that case.
                    if (element.includedInSubscription && activity.showMediaLicensePayment())
                        return

                    element.willReplaceSvgId = activity.pendingPickerQuery

                    activity.updateImageVersions(element)

                    val parameters = JSONObject().apply {
                        // Only the "sstk" provider gets source, id and box-size parameters; for
                        // other providers the JSON object stays empty.
                        if (element.provider == "sstk") {
                            val externalSource = element.provider!!
                            put("external_source", externalSource)
                            put("external_id", element.licenseId)
                            put("keep_box_size", true)
                        }
                    }

                    if (element.isVector && element.cleanIcon) {
                        val type = BrandKitAssetType.ICON.toLowerCaseName()

                        // The !! throws if the element has no thumbnail URL.
                        val placeholderUrl = element.thumbUrl!!
                        val actualUrl = element.url
                        // The initializer's size still refers to the handler's parameter, since
                        // the new local is not in scope yet; the result is fitted at a 0.75 ratio.
                        val size = fitSize(element.size!!, size, 0.75f)

                        activity.placeVectorOrImageOnCanvas(type, true, placeholderUrl, size, actualUrl, parameters, element)
                    }
                    else {
                        val type = Media.typeOnlineUrl

                        val media = Media(type)
                        media.copyLicenseDataFrom(element)
                        // Photos are placed with the raw incoming size, not a fitted one.
                        activity.placeSelectedPhotos(media, null, size)
                    }
                }
                element.url == element.id -> {
                    // Stickers are fitted at 0.65 and centred by the activity, and the web view
                    // creates them with separate error and success handlers.
                    val (givenSize, givenPosition) = activity.fitSizeAndCenter(element.size!!, size, 0.65f)
                    val json = JSONObject().apply {
                        put("sticker_id", element.id)
                        put("size", givenSize)
                        put("position", givenPosition)
                        put("thumb_src", element.thumbUrl)
                    }

                    activity.webView?.createDesignWithCallbacks("sticker", json.toString(),
                            AddStickerErrorHandler(activity),
                            AddStickerSuccessHandler(activity))
                }
                element.cleanIcon && element.size != null -> {
                    val type = BrandKitAssetType.ICON.toLowerCaseName()

                    val placeholderUrl = element.thumbUrl!!
                    val actualUrl = element.url
                    val size = fitSize(element.size!!, size, 0.75f)

                    // The true flag and the actual URL separate clean icons from the plain case
                    // below, which passes false and only the thumbnail.
                    activity.placeVectorOrImageOnCanvas(type, true, placeholderUrl, size, actualUrl)
                }
                element.size != null -> {
                    val type = BrandKitAssetType.ICON.toLowerCaseName()

                    val placeholderUrl = element.thumbUrl!!
                    val size = fitSize(element.size!!, size, 0.75f)

                    activity.placeVectorOrImageOnCanvas(type, false, placeholderUrl, size)
                }
            }
        }
    }
}
