/*
 * Lists photos the user uploaded earlier, fetched page by page from the app's own photo endpoint.
 * Unless refreshing, fetchItems adds a URL-encoded exclusive_start_key taken from the stored
 * cursor, then stores the response's last_evaluated_key back as the cursor. Items without a
 * thumbnail are dropped, and each remaining item becomes a library Media whose platformPhotoSizes
 * holds small, mobile, tab, web and big variants built from its response fields. A refresh
 * replaces the cached items, while later pages are appended.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.recyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.invitations.R
import app.core.isFragmentActive
import java.net.URLEncoder
import org.json.JSONObject
import app.core.getFragmentSurfaceColor

class PlatformPhotoPicker : MediaPickerFragment() {

    override val screen = Screen.PLATFORM_PHOTO_PICKER

    override fun restoreInstanceState(state: Bundle?) {
        super.restoreInstanceState(state)

        imagePicker.imageList.previouslyUploaded.set(recyclerView)

        // If view is null at this point, no background color is set.
        view?.setBackgroundColor(getFragmentSurfaceColor())
    }

    override val emptyMessageRes: Int
        get() = R.string.once_you_upload_some_images_they_will_appear_here_for_later_reuse

    override fun fetchItems(refresh: Boolean) {
        // For example, with refresh false and cursor {"id":"a"}, the path ends in
        // ?exclusive_start_key=%7B%22id%22%3A%22a%22%7D; a refresh or a null cursor requests the
        // first page with no query.
        FirestarterK<JSONObject>(activity, "load/photos/inkive${if (refresh || recyclerPagination.cursor == null)
            ""
        else
            "?exclusive_start_key=" + URLEncoder.encode(recyclerPagination.cursor!!, "utf-8")
        }"
        ) {
            // clearLoading runs only while the fragment is active, so a response that arrives
            // after the fragment goes inactive changes nothing.
            if (isFragmentActive) {
                val jResponse = it.result as JSONObject?

                if (jResponse != null && jResponse.has("data")) {
                    // The key object is kept as its JSON text so it can be sent back on the next
                    // page; a missing key ends paging.
                    val jLastKey = jResponse.optJSONObject("last_evaluated_key")
                    recyclerPagination.cursor = jLastKey?.toString()
                    recyclerPagination.isMorePages = jLastKey != null

                    val jArray = jResponse.getJSONArray("data")
                    val list = ArrayList<Media>()
                    // Items whose thumb_photo is missing or blank are skipped before any other
                    // field is read; every kept item still needs all the other photo fields,
                    // because getString and getInt throw JSONException when one is absent.
                    val mediaList = ((0 until jArray.length()).map { jArray.getJSONObject(it) })
                            .filterNotTo(ArrayList()) { it.optString("thumb_photo").isBlank() }
                            .mapTo(ArrayList<Media>()) { jMedia ->
                                Media(Media.typeLibrary).apply {
                                    thumbUrl = jMedia.getString("thumb_photo")
                                    url = jMedia.getString("tab_photo")
                                    mediaId = jMedia.getString("id")
                                    // create_date and the original width and height fall back to 0
                                    // here, whereas the big variant below reads the original size
                                    // with getInt.
                                    epochDate = jMedia.optLong("create_date")
                                    size = Size(jMedia.optInt("original_photo_width"), jMedia.optInt("original_photo_height"))

                                    progress = 1f

                                    // Each variant is built from its own set of response fields
                                    // and added as a fresh JSONObject parsed from that object's
                                    // text, so no two keys share an object.
                                    JSONObject().apply {
                                        put("small", JSONObject().apply {
                                            put("url", jMedia.getString("thumb_photo"))
                                            put("width", jMedia.getInt("thumb_photo_width"))
                                            put("height", jMedia.getInt("thumb_photo_height"))
                                        })
                                        JSONObject().also { jMobile ->
                                            jMobile.put("url", jMedia.getString("mobile_photo"))
                                            jMobile.put("width", jMedia.getInt("mobile_photo_width"))
                                            jMobile.put("height", jMedia.getInt("mobile_photo_height"))
                                            put("mobile", JSONObject(jMobile.toString()))
                                        }
                                        JSONObject().also { jTab ->
                                            jTab.put("url", jMedia.getString("tab_photo"))
                                            jTab.put("width", jMedia.getInt("tab_photo_width"))
                                            jTab.put("height", jMedia.getInt("tab_photo_height"))
                                            put("tab", JSONObject(jTab.toString()))
                                        }
                                        JSONObject().also { jWeb ->
                                            jWeb.put("url", jMedia.getString("largeweb_photo"))
                                            jWeb.put("width", jMedia.getInt("largeweb_photo_width"))
                                            jWeb.put("height", jMedia.getInt("largeweb_photo_height"))
                                            put("web", JSONObject(jWeb.toString()))
                                        }
                                        JSONObject().also { jBig ->
                                            jBig.put("url", jMedia.getString("original_photo"))
                                            jBig.put("width", jMedia.getInt("original_photo_width"))
                                            jBig.put("height", jMedia.getInt("original_photo_height"))
                                            put("big", JSONObject(jBig.toString()))
                                        }
                                        platformPhotoSizes = toString()
                                    }
                                }
                            }
                    mediaList.filterNot { list.contains(it) }.forEach { list.add(it) }

                    // Display new images
                    if (refresh)
                        // A refresh replaces the cache with this page; otherwise the page is
                        // appended through addItemsDefault.
                        cachedItems = list
                    else
                        addItemsDefault(list)
                }

                clearLoading()
            }
        }
    }
}
