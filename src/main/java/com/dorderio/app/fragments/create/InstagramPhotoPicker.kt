/*
 * Shows a user's Instagram photos in a paged picker and offers sign-in whenever no usable session
 * exists. fetchItems reads a stored session from preferences and requests the recent-media
 * endpoint with its access token. It turns each returned item into a Media carrying a JSON string
 * of size variants, and saves the response's next URL as the cursor for later pages. A token
 * error, an HTTP status of 300 or more, or a missing session shows the sign-in button, and that
 * button's visibility in turn decides emptyMessageRes and getTag2. After authentication,
 * onAccountsLoaded hides the button and reloads from the first page.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.recyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Authenticator
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.optStringOrDefault
import com.dorderio.core.util.parseJsonAs
import com.dorderio.invitations.R
import app.core.AppLogger
import app.core.isFragmentActive
import app.callbacks2.UserSession
import app.callbacks2.UserSessionTypeTokenAlt
import kotlinx.android.synthetic.main.fragment_instagram_photo_picker.*
import org.json.JSONObject
import app.model.SocialAccount
import app.display.formatString

class InstagramPhotoPicker : MediaPickerFragment(), Authenticator {

    companion object {
        const val DEFAULT_PAGE_INDEX = 0
    }

    override val screen = Screen.INSTAGRAM_PHOTO_PICKER

    override val layoutRes: Int
        get() = R.layout.fragment_instagram_photo_picker

    override fun restoreInstanceState(state: Bundle?) {
        super.restoreInstanceState(state)

        imagePicker.imageList.instagram.set(recyclerView)
        imagePicker.button.signInToInstagram.set(bLogin)

        // The button only ever asks for Instagram sign-in.
        bLogin.setOnClickListener { signIn(App.INSTAGRAM) }
    }

    /**
     * The sign-in button's visibility is the one piece of state both this and getTag2 read; while
     * it shows, this returns 0 instead of the parent's message resource.
     */
    override val emptyMessageRes: Int
        get() = if (bLogin?.visibility == View.VISIBLE) 0 else super.emptyMessageRes

    /**
     * While the button is visible this gives the sign-in prompt, filled with Instagram's title;
     * otherwise it gives an empty string.
     */
    override fun getTag2(): String =
        if (bLogin?.visibility == View.VISIBLE) formatString(R.string.sign_in_to_s_to_use_your_photos, App.INSTAGRAM.title) else ""

    override fun setLoadingVisibility(loadVisibility: Int) {
        setProgressVisibility(loadVisibility)
    }
    /**
     * A single newly authenticated account goes through the same path as a loaded list of
     * accounts.
     */
    override fun onAccountAuthenticated(socialAccount: SocialAccount) =
            onAccountsLoaded(listOf(socialAccount))

    /**
     * The button is hidden first so that emptyMessageRes and getTag2 leave the sign-in state, and
     * only then does loading start and the list reload from the first page.
     */
    override fun onAccountsLoaded(socialAccounts: List<SocialAccount>) {
        bLogin?.visibility = View.GONE

        setProgressVisibility(View.GONE)
        setLoading2(true)

        // Get media from API
        fetchItems(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun fetchItems(refresh: Boolean) {
        // Nothing happens, not even clearLoading, once the fragment is no longer active.
        if (isFragmentActive) {
            val preferences = prefs
            var userSession: UserSession? = null
            // A stored value that fails to parse is logged and treated as no session, as is the
            // literal "{}"; either case ends in the sign-in branch below.
            try {
                preferences.getString("prefsKeyInstagramUser", null)?.let { stringUser ->
                    if (stringUser != "{}") {
                        userSession = stringUser.parseJsonAs(UserSessionTypeTokenAlt())
                    }
                }
            } catch (e: Throwable) {
                AppLogger.logThrowable(6, e)
            }

            // A refresh drops the cursor so the first page is requested; otherwise the cursor
            // saved from the previous response is used.
            val cursor = if (refresh) null else recyclerPagination.cursor

            // The session's access token is sent. When the cursor is set, it is
            // the full next_url, so apiBase is left empty.
            if (userSession?.fullName != null) {
                FirestarterK<JSONObject>(
                    activity, if (cursor == null)
                        "users/self/media/recent/?count=30&access_token=${userSession!!.accessToken}"
                    else
                        cursor,
                    baseUrl = if (cursor == null)
                        "https://api.instagram.com/v1/"
                    else
                        ""
                ) { result ->
                    val jPhotos = result.result?.optJSONArray("data")
                    // If the fragment went inactive while the request ran, the body is ignored,
                    // but clearLoading below still runs.
                    if (isFragmentActive) {
                        // The token-expired check comes before the status check, so that case is
                        // logged as info and offers sign-in without a toast.
                        val error = (result.result?.optJSONObject("meta"))?.optString("error_type")
                        if ("OAuthAccessTokenException" == error) {
                            AppLogger.logInfo("Instagram token expired: ${result.result}")
                            cachedItems = emptyList()
                            bLogin?.visibility = View.VISIBLE
                        } else if (result.status >= 300) {
                            AppLogger.logWarning("Instagram photos error: ${result.result}")
                            cachedItems = emptyList()
                            bLogin?.visibility = View.VISIBLE
                            activity.toastCantProcessRequest()
                        } else if (jPhotos == null) {
                            // A body without a data array leaves the cache and cursor unchanged.
                            showRequestError()
                        } else if (jPhotos.length() > 0) {
                            // Each item must have images.thumbnail and images.standard_resolution
                            // with url, width and height, because org.json's getJSONObject,
                            // getString and getInt throw JSONException when a key is missing.
                            val list = jPhotos.mapJsonArrayTo(ArrayList<Media>()) { jImage ->
                                val image = jImage.getJSONObject("images")
                                val jThumb = image.getJSONObject("thumbnail")
                                val jOriginal = image.getJSONObject("standard_resolution")

                                val media = Media(Media.typeInstagram).apply {
                                    url = jOriginal.getString("url")
                                    thumbUrl = jThumb.getString("url")
                                    mediaId = jImage.getString("id")
                                    size = Size(jOriginal.getInt("width"), jOriginal.getInt("height"))
                                }

                                AppLogger.logVerbose("Media url: ${media.url}")
                                AppLogger.logVerbose("Media thumbUrl: ${media.thumbUrl}")

                                // Builds the size map: small comes from the thumbnail, while
                                // mobile, tab, web and big are separate objects, each parsed from
                                // the text of the standard-resolution object. The whole map is
                                // stored as a string in platformPhotoSizes.
                                JSONObject().apply {
                                    put("small", JSONObject().apply {
                                        put("url", jThumb.getString("url"))
                                        put("width", jThumb.getInt("width"))
                                        put("height", jThumb.getInt("height"))
                                    })
                                    JSONObject().also { jMobile ->
                                        jMobile.put("url", jOriginal.getString("url"))
                                        jMobile.put("width", jOriginal.getInt("width"))
                                        jMobile.put("height", jOriginal.getInt("height"))
                                        put("mobile", JSONObject(jMobile.toString()))
                                        put("tab", JSONObject(jMobile.toString()))
                                        put("web", JSONObject(jMobile.toString()))
                                        put("big", JSONObject(jMobile.toString()))
                                    }
                                    // created_time falls back to 0 when absent.
                                    media.epochDate = jImage.optLong("created_time")
                                    media.platformPhotoSizes = toString()
                                }

                                media.progress = 1f
                                media
                            }

                            // On later pages, drops photos already cached, as judged by Media equality.
                            if (!refresh) list.removeAll { cachedItems.contains(it) }

                            // A refresh replaces the cache with this page; later pages are
                            // appended through addItemsDefault.
                            if (refresh)
                                cachedItems = list
                            else
                                addItemsDefault(list)

                            // The cursor becomes null when pagination is missing, and a null
                            // cursor turns off further paging on the next line.
                            recyclerPagination.cursor = (result.result as JSONObject).optJSONObject("pagination")?.optStringOrDefault("next_url")

                            recyclerPagination.isMorePages = recyclerPagination.cursor != null
                        } else {
                            // An empty data array ends paging and leaves the existing cache as it
                            // is.
                            recyclerPagination.cursor = null
                            recyclerPagination.isMorePages = false
                        }
                    }

                    clearLoading()
                }
            } else {
                // When no session has a full name, loading ends and sign-in is offered.
                clearLoading()
                bLogin?.visibility = View.VISIBLE
            }
        }
    }

    override fun signIn(app: App, interactive: Boolean, forceSignIn: Boolean) {
        // When offline, the check shows its toast and nothing else runs; Instagram, Pinterest and
        // LinkedIn go to OAuth with the given interactive flag, and any other app gets an
        // unsupported toast. forceSignIn is not read.
        if (!toolbarActivity.isOfflineWithToast) {
            when (app) {
                App.INSTAGRAM, App.PINTEREST, App.LINKEDIN -> startOAuth(app, interactive)
                else -> toolbarActivity?.iToastRes(R.string.unsupported_operation)
            }
        }
    }

    override fun startOAuth(app: App, interactive: Boolean) =
            super.startOAuth(app, interactive)

    /**
     * Both parent handlers see every event, the picker's first and then the authenticator's.
     */
    override fun onEventMainThread(event: Event) {
        super<MediaPickerFragment>.onEventMainThread(event)

        super<Authenticator>.onEventMainThread(event)
    }
}
