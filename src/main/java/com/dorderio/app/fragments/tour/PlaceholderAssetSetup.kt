/*
 * Base setup dialog that fills placeholder views, each tied to a content key, with brand kit
 * assets and lets the user replace an asset by tapping its placeholder. initContent makes sure the
 * brand kit contents are loaded, then setupPlaceholders hides placeholders whose keys are not
 * allowed, wires clicks on the rest and binds the fetched assets. A chosen asset goes through
 * updateOrAdd, or first through addNewAndUpdateOrAdd for a new upload, into addOrUpdateContent.
 * That method PATCHes existing content or POSTs new content, rebinds the view, logs an analytics
 * event and clears generated templates. A visible progressView works as a busy flag: entry points
 * return early while it shows, and request callbacks hide it again.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.model.BrandKitItem
import app.display.localizedString
import app.display.readString
import app.display.writeString
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import org.json.JSONArray
import org.json.JSONObject
import app.onboarding.SetupDialogBase
import app.core.isOnline
import app.core.report
import app.callbacks2.Analytics

/**
 * allowedKeys set to null allows every key; keys pairs each content key with the id of its
 * placeholder view, and for a repeated key mapOf keeps the last pair.
 */
abstract class PlaceholderAssetSetup<T>(
    val allowedKeys: List<String>?,
    vararg keys: Pair<String, Int>
) : SetupDialogBase()
        where T : BrandKitItem {

    /**
     * Receives null to show an empty placeholder; a ClassCastException thrown here is caught by
     * bindAssetSafely.
     */
    abstract fun ViewGroup.bindAsset(key: String, item: T?)
    abstract fun getAssetName(item: T): String
    /**
     * Called after a tap-driven load, with the item that was actually bound, or null when binding
     * it failed.
     */
    abstract fun onAssetChanged(vg: ViewGroup, key: String, item: T?)

    /**
     * Captured once when the dialog object is constructed and used for every fetch and request
     * below.
     */
    val brandKitContext = BrandKitContext.current()

    val placeholderViewIds: Map<String, Int> = mapOf(*keys)

    /**
     * Set on each placeholder tap and kept across instance-state saves by onSaveInstanceState and
     * onCreate.
     */
    var editedKey: String = ""


    fun setupPlaceholders() {
        // A null list of allowed keys shows every placeholder
        val keysInUse = placeholderViewIds.filter { entry ->
            val key = entry.key
            // With allowedKeys = ["logo"], key "cover" gives false and is hidden; with null the
            // safe call yields null, null != false is true, so the key stays visible.
            val visible = allowedKeys?.contains(key) != false
            (view?.findViewById<View>(entry.value) as? ViewGroup)?.run {
                visibility = if (visible) View.VISIBLE else View.GONE

                if (visible)
                    // Only visible placeholders get a click listener, so hidden ones cannot start
                    // a load.
                    setOnClickListener { clicked -> onPlaceholderClick(key, clicked) }
            }
            visible
        }.keys

        // Requests assets only for visible keys but rebinds every placeholder; a key missing from
        // the map, or a null map, binds as null.
        BrandKitContent.getAssets<T>(keysInUse, activity, brandKitContext) { assetsMap ->
            placeholderViewIds.forEach { entry ->
                val key = entry.key
                (view?.findViewById<View>(entry.value) as? ViewGroup)?.let { view ->
                    bindAssetSafely(view, key, assetsMap?.get(key) as T?)
                }
            }

            // A null map means the fetch failed; placeholders have already been cleared above
            // before the toast shows.
            if (assetsMap == null)
                showConnectionError()
        }
    }

    fun onPlaceholderClick(key: String, clicked: View) {
        // Ignore clicks while a request is in progress
        if (progressView?.visibility != View.VISIBLE) {
            // Recorded before the load starts, so it names the tapped key even if the dialog is
            // recreated mid-request.
            editedKey = key
            progressView?.setVisibilityOverridable(View.VISIBLE)

            // The cast to T is unchecked, so a mismatched asset only fails inside bindAssetSafely,
            // which then binds null.
            brandKitContext.loadContent<T>(key, activity) { asset ->
                progressView?.setVisibilityOverridable(View.GONE)
                val bound = bindAssetSafely(clicked as ViewGroup, key, asset as T?)
                onAssetChanged(clicked, key, bound)
            }
        }
    }

    /**
     * Builds a two-line toast whose second line advises retrying later when online, or checking
     * the connection when offline.
     */
    fun showConnectionError() = showFragmentToast(
        localizedString(R.string.could_not_access_your_brand_kit) + '\n' +
                localizedString(
                    if (isOnline(activity)) R.string.please_try_again_soon
                    else R.string.please_check_your_connection
                )
    )

    /**
     * Uploads the asset to the library first; only a response carrying an "id" becomes an asset
     * that is then linked to the placeholder key.
     */
    fun addNewAndUpdateOrAdd(asset: T, placeholderKey: String) {
        if (progressView?.visibility == View.VISIBLE) return
        progressView?.setVisibilityOverridable(View.VISIBLE)

        // An asset type that parseType cannot recognise sends no request and falls through to the
        // run block below.
        BrandKitAssetType.parseType(asset.type)?.let { type ->
            FirestarterK<JSONObject>(
                activity,
                type.buildEndpoint(brandKitContext.isCompany),
                asset.apply { forUpload = true }.toJson().jsonToRequestBody(),
                brandKitContext.endpoint,
                callback = { result ->
                    progressView?.setVisibilityOverridable(View.GONE)

                    val created = result.result?.takeIf { it.has("id") }?.let { type.createAsset(it, true) }

                    if (created != null)
                        updateOrAdd(created as T, placeholderKey)
                    else
                        showConnectionError()
                }
            )
        } ?: run {
            // The progress view is hidden before showing the error so the busy check lets later
            // attempts through.
            progressView?.setVisibilityOverridable(View.GONE)
            showConnectionError()
        }
    }

    /**
     * Contents are fetched first when missing, so addOrUpdateContent can tell existing content
     * from new content.
     */
    fun updateOrAdd(asset: T, placeholderKey: String) {
        if (progressView?.visibility == View.VISIBLE) return

        if (brandKitContext.brandKitContents == null) {
            progressView?.setVisibilityOverridable(View.VISIBLE)

            brandKitContext.fetchAssets(BrandKitAssetType.CONTENT, activity) { success ->
                if (success)
                    // Progress stays visible here; addOrUpdateContent's request callback hides it.
                    addOrUpdateContent(placeholderKey, asset)
                else {
                    progressView?.setVisibilityOverridable(View.GONE)
                    showConnectionError()
                }
            }
        } else {
            progressView?.setVisibilityOverridable(View.VISIBLE)

            addOrUpdateContent(placeholderKey, asset)
        }
    }

    private fun addOrUpdateContent(key: String, asset: T) {
        // A match means the key already has content and gets a PATCH; no match creates new content
        // with a POST.
        brandKitContext.findContent(key)?.let { existing ->
            // Content already exists, need to PATCH

            // Only PATCH the asset reference
            val unlinked = existing.clone().apply {
                setAsset(null) // Leave the embedded asset out of the request
                // The clone points at the new library asset while existing keeps its old values
                // until the server accepts the change.
                libraryResourceId = asset.assetId
                assetType = BrandKitAssetType.parseType(asset.type)
            }

            // Targets the content endpoint with the existing content's assetId appended as the
            // path segment.
            FirestarterK<JSONObject>(
                activity,
                BrandKitAssetType.CONTENT.buildEndpoint(brandKitContext.isCompany) + "/${existing.assetId}",
                unlinked.toJson().jsonToRequestBody(),
                brandKitContext.endpoint,
                method = MethodType.PATCH,
                callback = { result ->
                    progressView?.setVisibilityOverridable(View.GONE)

                    if (result.result != null) {
                        // Local state changes only after a successful response; the stored asset
                        // is null if the placeholder view is missing or binding failed.
                        existing.setAsset(
                            findPlaceholderView(unlinked.contentKey)
                                ?.let { bindAssetSafely(it, unlinked.contentKey, asset) }
                        )

                        existing.libraryResourceId = unlinked.libraryResourceId
                        existing.assetType = unlinked.assetType
                        trackContentUpdate(existing)
                    } else {
                        showConnectionError()
                    }
                }
            )
        } ?: BrandKitContent().apply {
            // New content links the key to the library asset and keeps the asset object for
            // binding and analytics.
            libraryResourceId = asset.assetId
            contentKey = key
            this.asset = asset
        }.let { newContent ->
            // New content
            FirestarterK<JSONObject>(
                activity,
                BrandKitAssetType.CONTENT.buildEndpoint(brandKitContext.isCompany),
                newContent.toJson().jsonToRequestBody(),
                brandKitContext.endpoint,
                callback = { result ->
                    progressView?.setVisibilityOverridable(View.GONE)

                    val json = result.result
                    if (json != null) {
                        // When the response has no embedded asset, the asset that was sent is
                        // reused.
                        val content = BrandKitContent(json)
                        if (content.asset == null)
                            content.setAsset(newContent.asset)
                        // Appends {"type": contentKey} to the stored JSON array only when that
                        // preference already exists.
                        if (getUserPreferences().contains("prefsKeyDetails")) {
                            getUserPreferences().writeString(
                                "prefsKeyDetails",
                                JSONArray(getUserPreferences().readString("prefsKeyDetails"))
                                    .put(JSONObject().put("type", content.contentKey)).toString()
                            )
                        }
                        // The content joins the front of the cached contents only if its asset was
                        // bound to a placeholder view.
                        content.getAsset<T>(activity, brandKitContext) { loaded ->
                            val bound = findPlaceholderView(content.contentKey)
                                ?.let { bindAssetSafely(it, content.contentKey, loaded as T?) }

                            if (bound != null) {
                                brandKitContext.brandKitContents?.add(0, content)
                                // Tracks newContent, whose asset was set locally, so getAssetName
                                // has an item to read.
                                trackContentUpdate(newContent)
                            } else {
                                showConnectionError()
                            }
                        }
                    } else {
                        showConnectionError()
                    }
                }
            )
        }
    }

    /**
     * Null when the key has no placeholder id, the view is gone, or the found view is not a
     * ViewGroup.
     */
    private fun findPlaceholderView(key: String): ViewGroup? =
        placeholderViewIds[key]?.let { view?.findViewById<View>(it) as? ViewGroup }

    /** Wraps [bindAsset], falling back to binding a null item when the item's type doesn't fit the view */
    private fun bindAssetSafely(view: ViewGroup, key: String, item: T?): T? {
        // Returns the item that ended up bound, so callers store null after a failed cast instead
        // of a mismatched item.
        return try {
            view.bindAsset(key, item)
            item
        } catch (e: ClassCastException) {
            report(e)
            view.bindAsset(key, null)
            null
        }
    }

    private fun trackContentUpdate(content: BrandKitContent) {
        // The erased cast only checks for BrandKitItem, so a null or unexpected asset is logged as
        // "invalid".
        val assetName = (content.asset as? T)?.let { getAssetName(it) } ?: "invalid"

        Analytics.logEvent(content.contentKey, mapOf("value" to assetName))

        // Generated templates are cleared so they are rebuilt from the changed content.
        Cache.clearGeneratedTemplates()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored key replaces the current value only when one was saved.
        editedKey = savedInstanceState?.getString(EDITED_KEY) ?: editedKey
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(EDITED_KEY, editedKey)
    }

    /**
     * Looked up on every access, so it is null before the view exists; subclasses may point it at
     * another view.
     */
    open val progressView: View?
        get() = view?.findViewById(R.id.progressMain)

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // After a fetch, setupPlaceholders runs whether or not it succeeded, and shows the
        // connection error itself if assets cannot be read.
        if (brandKitContext.brandKitContents != null) {
            setupPlaceholders()
        } else {
            setProgress(View.VISIBLE)

            brandKitContext.fetchAssets(BrandKitAssetType.CONTENT, activity) {
                setProgress(View.GONE)

                setupPlaceholders()
            }
        }
    }

    companion object {
        private const val EDITED_KEY = "EDITED_KEY"

        /**
         * Static entry point that forwards to the instance method for the given fragment.
         */
        @JvmStatic
        fun onPlaceholderClick(fragment: PlaceholderAssetSetup<*>, key: String, clicked: View) = fragment.onPlaceholderClick(key, clicked)
    }
}
