/*
 * Handles the reply to the logos request. The result is first turned into a JSONArray, or into
 * null on error. A valid array is mapped to LogoAsset objects, the logos pagination data is
 * updated, and the list is stored in the context's brandKitTextsById under 0L. It then marks logos
 * as loaded and hands the shared flags to holder.checkLoaded.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import com.dorderio.app.model.brandKitTextsById
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.utilities.mapJsonArrayTo
import kotlin.jvm.internal.Ref
import app.core.AppLogger
import app.model.MediaAsset
import app.model.LogoAsset
import app.network.NetworkResult
import org.json.JSONArray
import com.dorderio.app.utilities.toDisplayName

internal class LogoAssetsLoadedCallback(
    private val logosEndpoint: String,
    private val error: Ref.BooleanRef,
    private val logosLoaded: Ref.BooleanRef,
    private val placeholders: BrandKitElementsWithPlaceholders<*>,
    private val logosLimit: Int,
    private val foldersLoaded: Ref.BooleanRef,
    private val holder: BrandKitElementsWithPlaceholders<*>.LogosOrIconsViewHolder,
    private val assets: Map<*, *>
) : (NetworkResult<*>) -> Unit {
    override fun invoke(response: NetworkResult<*>) {
        val result = response.result.let {
            if (it is JSONArray)
                it
            else {
                if (it != null)
                    // A non-null result that is not an array is logged here and then treated as an
                    // error.
                    AppLogger.logWarning(Exception("Weird result for $logosEndpoint ${response.status}: ${it::class.java.name}"))

                // A null result with a status below 300 counts as an empty page. Any other
                // result is an error.
                if (it == null && response.status < 300)
                    JSONArray()
                else
                    null
            }
        }

        if (result == null)
            // This only sets the flag. A true value left by another loader stays true.
            error.element = true
        else {
            val logos = ArrayList<LogoAsset>()
            result.mapJsonArrayTo(logos) { LogoAsset(it) }
            // The key joins the logos screen's display name, the company or user scope and page 0,
            // for example <name>_user_0.
            val dataKey = "${Screen.BRAND_KIT_LOGOS.toDisplayName()}_${if (placeholders.brandKitContext.isCompany) "company" else "user"}_0"
            dataKey.getPaginationData().itemCount = result.length()
            // A full page may have more after it: with logosLimit 20, a page of 20 items gives
            // true and a page of 19 gives false.
            dataKey.getPaginationData().hasMore = result.length() == logosLimit
            placeholders.brandKitContext.brandKitTextsById.put(0L, logos)
        }

        // Set even on error, so that checkLoaded can see this request has finished.
        logosLoaded.element = true

        holder.checkLoaded(foldersLoaded, logosLoaded, assets, error, placeholders)
    }
}
