/*
 * Lets the user pick photos from one of their Facebook albums. It gets read permissions, shows an
 * album picker, and once an album is chosen it pages through that album's photos with Graph
 * requests, turning each photo's JSON into a Media with a set of named sizes. The `album` field
 * holds the state: null means the album picker or the login button is showing, and non-null means
 * the photo list for that album is showing. Events sent to onEventMainThread drive the changes
 * between these states. The chosen album is saved as JSON under "item" and read back when the
 * fragment is restored.
 */
package com.dorderio.app.fragments.create

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.FacebookAlbum
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getCurrentToken
import com.dorderio.app.utilities.forwardActivityResult
import com.dorderio.app.utilities.hasAllPermissions
import com.dorderio.app.utilities.performWithFbReadPermissionsFromFragment
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.unregisterFbCallback
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.reflect.TypeToken
import app.display.stringWithArgs
import app.callbacks2.Analytics
import kotlinx.android.synthetic.main.fragment_facebook_photo_picker.*
import org.json.JSONObject
import app.core.isActive
import app.core.logInfo
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class FacebookPhotoPicker : MediaPickerFragment() {
    private class AlbumTypeToken : TypeToken<FacebookAlbum>()

    override val layoutRes = R.layout.fragment_facebook_photo_picker
    override val screen = Screen.FACEBOOK_PHOTO_PICKER

    /**
     * Shared by the login flow in authenticate and by onActivityResult, which forwards results to
     * it; onDestroy unregisters it.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Builds the "big", "tab", "web", "mobile" and "small" sizes from the photo's "images" array,
     * taking the first entry as "big" and the last as "small", and copies the chosen URLs and
     * dimensions into a Media.
     */
    private class PhotoFromFacebookMedia : (JSONObject) -> Media {
        override fun invoke(photo: JSONObject): Media {
            val images = photo.getJSONArray("images")

            val sizes = JSONObject().apply sizes@{
                put("big", JSONObject().apply {
                    val big = images.getJSONObject(0)
                    put("url", big.getString("source"))
                    put("width", big.getString("width"))
                    put("height", big.getString("height"))
                })

                put("tab", JSONObject().apply {
                    // Uses the third entry, then the second, then the first; for example, with two
                    // images the tab image is index 1.
                    val tab = images.optJSONObject(2) ?: images.optJSONObject(1) ?: images.getJSONObject(0)
                    put("url", tab.getString("source"))
                    put("width", tab.getString("width"))
                    put("height", tab.getString("height"))
                })

                // When the largest image fits within 1250x1250 it also serves as the web size;
                // otherwise the second entry does, or the first when there is no second.
                if (getJSONObject("big").optInt("width") <= 1250 && getJSONObject("big").optInt("height") <= 1250)
                    put("web", JSONObject().apply {
                        val web = images.getJSONObject(0)
                        put("url", web.getString("source"))
                        put("width", web.getString("width"))
                        put("height", web.getString("height"))
                    })
                else
                    put("web", JSONObject().apply {
                        val web = images.optJSONObject(1) ?: images.getJSONObject(0)
                        put("url", web.getString("source"))
                        put("width", web.getString("width"))
                        put("height", web.getString("height"))
                    })

                // Too small for a tab image, use the web size instead
                if (getJSONObject("tab").optInt("width") < 400 && getJSONObject("tab").optInt("height") < 400)
                    // Both sides must be under 400 for the swap. A 320x240 tab is replaced by the
                    // web size, but a 300x500 tab is kept.
                    put("tab", JSONObject().apply {
                        put("url", this@sizes.getJSONObject("web").getString("url"))
                        put("width", this@sizes.getJSONObject("web").getString("width"))
                        put("height", this@sizes.getJSONObject("web").getString("height"))
                    })

                // "mobile" is present only when there are at least four images, so readers of
                // platformPhotoSizes must treat it as optional.
                images.optJSONObject(3)?.let { mobile ->
                    put("mobile", JSONObject().apply {
                        put("url", mobile.getString("source"))
                        put("width", mobile.getString("width"))
                        put("height", mobile.getString("height"))
                    })
                }

                put("small", JSONObject().apply {
                    // With a single image, every size points at that one entry.
                    val small = images.getJSONObject(images.length() - 1)
                    put("url", small.getString("source"))
                    put("width", small.getString("width"))
                    put("height", small.getString("height"))
                })
            }

            val createdTime = photo.getString("created_time")
            var epochDate = System.currentTimeMillis()
            try {
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
                // The pattern expects a numeric zone such as +0000. If parsing fails, the date
                // stays at the current time.
                epochDate = df.parse(createdTime)!!.time
            } catch (e: ParseException) {
                logInfo(e)
            }

            return Media(Media.typeFacebook).apply {
                thumbUrl = sizes.getJSONObject("small").getString("url")
                // The list shows the "tab" URL, while size reports the full "big" dimensions; the
                // whole sizes object is kept as a string in platformPhotoSizes.
                url = sizes.getJSONObject("tab").getString("url")
                size =
                    Size(sizes.getJSONObject("big").getInt("width"), sizes.getJSONObject("big").getInt("height"))
                mediaId = photo.getString("id")
                description = if (photo.has("name")) photo.getString("name") else null
                this.epochDate = epochDate
                platformPhotoSizes = sizes.toString()
                progress = 1f
            }
        }
    }

    var album: FacebookAlbum? = null
    /**
     * True while an album is chosen but no photos have arrived yet.
     */
    override val isLoading get() = album != null && isEmpty

    /** The album's photos as fetched, which the list shows again on return. */
    override val itemsCopy: List<Media> get() = ArrayList(items)

    /**
     * Shows the header only while nothing is loaded and the album picker is hidden.
     */
    override val hasHeader get() = isEmptyAndCanLoad() && albumPickerContainer?.isVisible != true

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)

        imagePicker.imageList.facebook.set(recyclerView)
        imagePicker.button.signInToFacebook.set(bLogin)

        if (savedInstanceState != null) {
            // Reads the album written by onSaveInstanceState. If one was saved, the photo list was
            // showing, so the picker stays hidden.
            album = savedInstanceState.getJsonExtraFromBundle("item", AlbumTypeToken())
            album?.apply {
                albumPickerContainer?.visibility = View.GONE
            }
        } else {
            // Adds the album picker into albumPickerContainer only on first creation.
            toolbarActivity?.addFragment(Screen.FACEBOOK_ALBUM_PICKER.create(), R.id.albumPickerContainer, null, false, true)
        }

        bLogin.setOnClickListener { authenticate(false) }

        // On first creation, an existing token leads to a silent permission check (fromOnCreate
        // true, so no toast). Without a token, the login button shows.
        if (savedInstanceState == null)
            if (getCurrentToken() != null)
                authenticate(true)
            else
                showLogin()
    }

    /**
     * When super does not handle back and the album's photos are showing (login and picker both
     * hidden), back returns to the picker. It clears the album and reloads, and returns true to
     * consume the event.
     */
    override fun handleBack() =
        super.handleBack() || if (isActive && bLogin?.isVisible != true && albumPickerContainer?.isVisible != true) {
            // Go back from the album photos to the album picker
            albumPickerContainer?.visibility = View.VISIBLE
            album = null
            reload()
            true
        } else false

    @Suppress("OverridingDeprecatedMember")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Needed so the Facebook login started from this fragment can deliver its result.
        forwardActivityResult(callbackManager, requestCode, resultCode, data)
    }

    /**
     * If every requested permission is granted, the login button is hidden and either the current
     * album's photos are reloaded or the album list is requested. Otherwise login is shown, and a
     * toast appears only when the user started the sign-in.
     */
    fun authenticate(fromOnCreate: Boolean) {
        val permissions = setOf("public_profile", "user_photos")
        performWithFbReadPermissionsFromFragment(callbackManager, permissions) { grantedPermissions ->
            if (permissions.hasAllPermissions(grantedPermissions)) {
                bLogin?.visibility = View.GONE
                albumPickerContainer?.visibility = if (album == null) View.VISIBLE else View.GONE

                val a = album

                if (a != null)
                    retryOrUpdate()
                else
                    Event("cmdLoadFacebookAlbums").post(0L)
            } else {
                showLogin()
                if (!fromOnCreate)
                    showFragmentToast(R.string.please_accept_all_the_requested_permissions_to_continue)
            }
        }
    }

    /**
     * Clearing album before reload makes fetchItems find no album id, so the list ends empty
     * behind the login button.
     */
    fun showLogin() {
        album = null
        bLogin?.visibility = View.VISIBLE
        albumPickerContainer?.visibility = View.GONE
        reload()
    }

    /**
     * No empty-list message while the login button is visible, since the sign-in prompt from
     * getTag2 takes its place.
     */
    override val emptyMessageRes: Int get() = if (bLogin?.isVisible == true) 0 else super.emptyMessageRes

    override fun getTag2(): String = when {
        bLogin?.isVisible == true ->
            stringWithArgs(R.string.sign_in_to_s_to_use_your_photos, App.FACEBOOK.title)
        else -> ""
    }

    /**
     * Keeps a separate cache per album; with no album, the base key is used unchanged.
     */
    override val defaultCacheKey: String get() = super.defaultCacheKey + (album?.id ?: "")

    /**
     * Loads photos only when an album is set and the fragment is active; otherwise it just clears
     * the loading state.
     */
    override fun fetchItems(refresh: Boolean) {
        album?.id?.takeIf { isActive }?.let { albumId ->
            // Continue with the next page unless refreshing
            val nextPage = if (!refresh) getRecyclerPagination().nextRequest as? GraphRequest else null
            (nextPage ?: GraphRequest.newGraphPathRequest(getCurrentToken(), "$albumId/photos", null)).apply {
                callback = GraphRequest.Callback { response ->
                    val data = response.jsonObject?.optJSONArray("data")
                    // A response without a "data" array, such as an error, ends loading and adds
                    // nothing.
                    if (data == null) {
                        clearLoading()
                        return@Callback
                    }
                    val photos = (0 until data.length()).map { data.getJSONObject(it) }.map(PhotoFromFacebookMedia())
                    this@FacebookPhotoPicker.getRecyclerPagination().nextRequest =
                        response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)
                    // ItemFilter reports whether a Media is already in items.
                    addItemsToModel(ItemFilter(this@FacebookPhotoPicker), photos, refresh)
                }
                // Requests exactly the fields PhotoFromFacebookMedia reads. It is set again on
                // reused next-page requests too.
                parameters.putString("fields", "images,created_time,name")
                executeAsync()
            }
        } ?: run {
            clearLoading()
        }
    }

    override fun onDestroy() {
        // Unregisters the callback before the base class is torn down.
        unregisterFbCallback(callbackManager)

        super.onDestroy()
    }

    private class ItemFilter(private val picker: FacebookPhotoPicker) : (Media) -> Boolean {
        override fun invoke(media: Media) = picker.items.contains(media)
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdShowFacebookSignIn" -> showLogin()
            "cmdPickerOnActivityResult" -> {
                val second = event.extra?.let { it as? Intent }
                // The event carries the request code in number, the result code in data and the
                // Intent in extra.
                onActivityResult(event.number, event.data as Int, second)
            }
            "cmdLoadFacebookAlbum" -> {
                // Sent when an album is chosen in the picker. The picker is hidden and the album's
                // photos are loaded.
                album = event.data as FacebookAlbum
                albumPickerContainer?.visibility = View.GONE
                retryOrUpdate()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under the same "item" key that restoreInstanceState reads.
        album?.let { outState.putString("item", it.toJsonString()) }
    }

    companion object {
        const val ZERO = 0
    }
}
