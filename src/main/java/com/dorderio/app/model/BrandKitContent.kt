/*
 * Represents a brand kit placeholder that ties a content key to one library resource, identified
 * by libraryResourceId and assetType, with optional text content. Instances are built empty or
 * from JSON, written back through putAssetFields, and cloned through a JSON round trip.
 * resolveAsset first looks for the linked asset in the BrandKitContext collections. fetchAssets
 * batches the ids it cannot find into one request per asset type. Once every request has finished,
 * it reports a map from content key to asset, or null on the first failed request. setAsset and
 * resolveAsset keep asset and libraryResourceId in step.
 */
package com.dorderio.app.model

import android.content.Context
import app.model.BrandKitItem
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.forEachJsonObject
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.core.util.optNullableString
import app.core.logError
import com.dorderio.core.util.newSetOf
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

class BrandKitContent : BrandKitItem {
    /** The placeholder key of the content. */
    var contentKey = ""
    /**
     * Id of the linked library resource; 0 means no link, and fetchAssets then neither resolves
     * nor requests it.
     */
    var libraryResourceId = 0L
    /**
     * Chooses which BrandKitContext collection resolveAsset searches and which endpoint
     * fetchAssets calls; when null, neither happens.
     */
    var assetType: BrandKitAssetType? = null
    var content: String? = null
    /**
     * Cached linked asset; while it is non-null, resolveAsset returns it without searching.
     */
    @JvmField
    var asset: BrandKitItem? = null

    /**
     * Creates an unlinked item whose type string defaults to the CONTENT type, with an empty
     * contentKey, id 0 and no asset.
     */
    constructor(type: String = BrandKitAssetType.CONTENT.toString()) : super(0L, type, 0, 0L) {
        ordered = true
    }

    @Suppress("NAME_SHADOWING")
    constructor(joItem: JSONObject) : super(joItem) {
        ordered = true
        // Fields are read from the nested "data" object; getJSONObject throws if it is absent.
        joItem.getJSONObject("data").apply {
            optJSONObject("library_resource")?.let { joResource ->
                val typeString = joResource.getString("type")
                // The type is needed to parse embedded asset data
                assetType = BrandKitAssetType.parseType(typeString)

                if (joResource.has("data")) {
                    // setAsset also copies the embedded asset's id into libraryResourceId, which
                    // the next step then replaces with the resource's own id.
                    setAsset(assetType?.createAsset(joResource))
                }

                libraryResourceId = joResource.getLong("id")

                // contentKey is read from the outer data object, and only when a library_resource is
                // present. Otherwise it stays empty.
                contentKey = getString("type")
            }

            // content stays null when the key is missing.
            content = optNullableString("content")
        }
    }

    /**
     * library_resource is written as a bare id, which is why clone rebuilds it as an object before
     * parsing; it is left out when the id is 0, and content is left out when null.
     */
    override fun putAssetFields(json: JSONObject) = json.apply {
        put("type", contentKey)

        content?.let {
            put("content", it)
        }

        if (libraryResourceId != 0L)
            put("library_resource", libraryResourceId)
    }

    override fun addTo(brandKitContext: BrandKitContext, position: Long, checkIfExists: Boolean): BrandKitAssetType? =
        brandKitContext.brandKitContents.let { list ->
            if (checkIfExists) {
                // With checkIfExists, a null list or any entry with the same assetId returns null
                // and nothing is added.
                if (list?.none { it.assetId == assetId } != true) {
                    return null
                }
            }

            // New items go to the front of the list; with a null list nothing is stored, but
            // CONTENT is still returned.
            list?.add(0, this)
            BrandKitAssetType.CONTENT
        }

    public override fun clone(): BrandKitContent =
        BrandKitContent(toJson().put("id", assetId).apply {
            // When the asset type is known, library_resource is rebuilt as an object with id and
            // type so the JSON constructor can parse it again. It has no embedded data, so the
            // clone's asset starts null.
            assetType?.let { type ->
                getJSONObject("data").put("library_resource", JSONObject().put("id", libraryResourceId).put("type", type.toString()))
            }
        })

    /**
     * Resolves or fetches the asset for this item alone and passes the entry under its contentKey
     * to the callback, or null when the fetch failed or nothing was found.
     */
    fun <T : BrandKitItem> getAsset(context: Context?, brandKitContext: BrandKitContext, callback: (T?) -> Unit) {
        fetchAssets<T>(listOf(this), context, brandKitContext, false) { assets ->
            callback(assets?.get(contentKey))
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BrandKitItem> resolveAsset(brandKitContext: BrandKitContext): T? {
        val assetId = libraryResourceId
        val assetType = assetType

        // Searches only when no asset is cached, the id is positive and the type is known;
        // otherwise the cached asset is returned, cast to T.
        return if (asset == null && assetId > 0L && assetType != null) {
            ((when (assetType) {
                // Colors are looked up in brandKitItems first, then among the colors of every
                // palette.
                BrandKitAssetType.COLOR -> brandKitContext.brandKitItems?.find { it.assetId == assetId }
                    ?: brandKitContext.brandKitPalettes?.flatMap { it.colors }?.find { it.assetId == assetId }
                BrandKitAssetType.IMAGE -> brandKitContext.brandKitImagesById.values.asSequence().flatten().find { it.assetId == assetId }
                BrandKitAssetType.LOGO -> brandKitContext.brandKitTextsById.values.asSequence().flatten().find { it.assetId == assetId }
                BrandKitAssetType.ICON -> brandKitContext.brandKitFontsById.values.asSequence().flatten().find { it.assetId == assetId }
                BrandKitAssetType.VIDEO -> brandKitContext.brandKitLinksById.values.asSequence().flatten().find { it.assetId == assetId }
                BrandKitAssetType.TEXT -> brandKitContext.brandKitVideosById.values.asSequence().flatten().find { it.assetId == assetId }
                BrandKitAssetType.FONT -> brandKitContext.brandKitFonts?.find { it.assetId == assetId }
                BrandKitAssetType.FOLDER -> brandKitContext.brandKitContentsById.values.asSequence().flatten().find { it.assetId == assetId }
                BrandKitAssetType.PALETTE -> brandKitContext.brandKitPalettes?.find { it.assetId == assetId }
                BrandKitAssetType.CONTENT -> brandKitContext.brandKitContents?.find { it.assetId == assetId }
            } as? T)?.also {
                // Only a match that also casts to T is cached, together with its id; a match of
                // another type yields null and leaves both fields unchanged.
                asset = it
                libraryResourceId = it.assetId
            })
        } else asset as? T
    }

    /**
     * Keeps asset and libraryResourceId consistent; passing null unlinks the item and resets the
     * id to 0.
     */
    fun setAsset(asset: BrandKitItem?) {
        val assetId = asset?.assetId ?: 0L

        this.asset = asset
        libraryResourceId = assetId
    }

    companion object {
        /** The brand kit fonts stored under [keys], such as a template's placeholder labels. */
        fun fetchFontsForKeys(keys: Collection<String>, context: Context?, brandKitContext: BrandKitContext, ignoreCache: Boolean = false,
                              callback: (Map<String, BrandKitFont>?) -> Unit) = getAssets(keys, context, brandKitContext, ignoreCache, callback)

        /**
         * For each key, collects the context's contents with that contentKey, ordered by
         * descending assetId, and hands them to fetchAssets. When the library is locked, the
         * callback gets an empty map at once without any lookup.
         */
        fun <T : BrandKitItem> getAssets(
            keys: Collection<String>,
            context: Context?,
            brandKitContext: BrandKitContext,
            ignoreCache: Boolean = false,
            callback: (Map<String, T>?) -> Unit
        ) {
            if (isLibraryUnlocked()) {
                val contents = mutableListOf<BrandKitContent>()

                for (key in keys)
                    // Example: key "logo" with contents of assetId 5 and 9 gives the order 9, 5;
                    // if both resolve locally, the later one, 5, ends up in the map. A key listed
                    // twice adds its contents twice.
                    contents.addAll(brandKitContext.brandKitContents?.filter { it.contentKey == key }?.sortedWith(IdComparator()).orEmpty())

                fetchAssets(contents, context, brandKitContext, ignoreCache, callback)
            } else callback(mapOf())
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : BrandKitItem> fetchAssets(
            content: List<BrandKitContent?>,
            context: Context?,
            brandKitContext: BrandKitContext,
            ignoreCache: Boolean,
            callback: (Map<String, T>?) -> Unit
        ) {
            // An empty list, or one holding only nulls, completes at once with an empty map.
            if (content.none { it != null }) {
                callback(mapOf())
                return
            }

            val assets = mutableMapOf<String, T>()
            // Ids still to fetch, grouped by asset type; each set shrinks as responses arrive and
            // its entry is removed when done, so an empty map means all work is finished.
            val missingAssetsForIdsByType = ConcurrentHashMap<BrandKitAssetType, MutableSet<Long>>()
            content.forEach { item ->
                if (item == null)
                    return@forEach

                // Items with neither a resolvable asset nor a library id are skipped and are
                // absent from the result.
                val asset = item.resolveAsset<T>(brandKitContext)
                if (asset != null)
                    // Locally resolved assets are keyed by contentKey, so a later item with the same
                    // contentKey overwrites an earlier one.
                    assets[item.contentKey] = asset
                else if (item.libraryResourceId != 0L) {
                    // Creates the set for a type on its first missing id; repeated ids collapse
                    // into one entry.
                    item.assetType?.let { missingAssetsForIdsByType[it]?.add(item.libraryResourceId) ?: run { missingAssetsForIdsByType[it] = newSetOf(item.libraryResourceId) } }
                }
            }

            // Records that a failure was already reported; reads and writes synchronize on the
            // content list.
            val error = Ref.BooleanRef()

            // Called after each response. The first failure delivers null once, and later calls
            // deliver nothing; success is delivered only by the call that finds no type still
            // pending.
            fun notifyIfDone(success: Boolean) {
                val isError = synchronized(content) {
                    error.element
                }

                if (!success && !isError) {
                    synchronized(content) {
                        error.element = true
                    }
                    callback(null)
                } else if (!isError && missingAssetsForIdsByType.isEmpty())
                    callback(assets)
            }

            // With nothing missing, the locally resolved map is delivered right away.
            if (missingAssetsForIdsByType.isNotEmpty()) {
                // One request per asset type, carrying all of that type's missing ids.
                missingAssetsForIdsByType.forEach { (resolvedAssetType, resolvedAssetIds) ->
                    FirestarterK<JSONArray>(
                        context,
                        resolvedAssetType.buildEndpoint(brandKitContext.isCompany, *resolvedAssetIds.toLongArray()),
                        baseUrl = brandKitContext.endpoint,
                        callback = { result ->
                            val joData = result.result
                                ?: result.takeIf { it.status == HttpURLConnection.HTTP_NO_CONTENT }?.let { JSONArray() }

                            if (joData != null)
                                joData.forEachJsonObject {
                                    // A 204 response counts as an empty array; any other null
                                    // result means failure, so nothing is parsed and the ids stay
                                    // pending.
                                    val asset = resolvedAssetType.createAsset(it)

                                    // An asset fills only keys not already present, so locally
                                    // resolved assets and earlier matches keep priority.
                                    content.filterNotNull().filter { it.libraryResourceId == asset.assetId }.forEach { c ->
                                        if (c.contentKey !in assets) {
                                            c.setAsset(asset)
                                            assets[c.contentKey] = asset as T
                                        }

                                        resolvedAssetIds.remove(asset.assetId)

                                        // Removing the type's entry once its last id arrives is
                                        // what lets notifyIfDone report success.
                                        if (resolvedAssetIds.isEmpty())
                                            missingAssetsForIdsByType.remove(resolvedAssetType)
                                    }
                                }

                            if (
                                resolvedAssetIds.isNotEmpty() &&
                                (
                                    result.result != null ||
                                    result.status == HttpURLConnection.HTTP_NO_CONTENT
                                )
                            ) {
                                // Ids the server left out of a successful answer are logged as
                                // pairs of content assetId and resource id, for example "12->7".
                                // The content linked to each id is removed from the context's
                                // brandKitContents.
                                logError(Exception("${if (brandKitContext.isCompany) "Company" else "Library"} placeholder content linked to missing ${resolvedAssetType.description}s: ${
                                    resolvedAssetIds.joinToString { id ->
                                        brandKitContext.brandKitContents?.let { list ->
                                            list.find { it.libraryResourceId == id }?.let { found -> list.remove(found) }
                                        }

                                        "${content.find { c -> c?.libraryResourceId == id }?.assetId}->$id"
                                    }
                                }"))
                                // Clearing the ids after logging turns missing resources into a
                                // success, so the callback gets the assets that were found instead
                                // of null.
                                resolvedAssetIds.clear()
                                missingAssetsForIdsByType.remove(resolvedAssetType)
                            }

                            notifyIfDone(resolvedAssetIds.isEmpty())
                        }
                    )
                }
            } else notifyIfDone(true)
        }

        /**
         * Orders contents by descending assetId.
         */
        private class IdComparator : Comparator<BrandKitContent> {
            override fun compare(o1: BrandKitContent, o2: BrandKitContent) =
                o2.assetId.compareTo(o1.assetId)
        }
    }

}
