/*
 * Handles the server's reply to adding brand kit content. A non-null JSON result becomes a new
 * BrandKitContent that takes the original's asset if it has none, and its content key is logged to
 * a stored preference array. Its asset is then resolved before the list is updated. A null reply
 * or an unresolved asset both end in clearLoading plus the error state.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.utilities.prefs
import app.network.NetworkResult
import org.json.JSONArray
import org.json.JSONObject
import app.display.getString
import app.display.putString

class AddContentCallback(
    private val original: BrandKitContent,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val andDo: (() -> Unit)?
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val content = result as NetworkResult<JSONObject?>

        if (content.result != null) {
            val clone = BrandKitContent(content.result)
            if (clone.asset == null)
                clone.asset = original.asset

            // The entry is appended only if the key already exists, so the array is never created
            // here; for example, a stored [] becomes [{"type": key}].
            if (prefs.contains("prefsKeyDetails")) {
                prefs.putString(
                    "prefsKeyDetails",
                    JSONArray(prefs.getString("prefsKeyDetails"))
                        .put(JSONObject().put("type", clone.contentKey))
                        .toString()
                )
            }

            clone.getAsset<BrandKitItem>(placeholders.activity, placeholders.brandKitContext) { item ->
                if (item != null) {
                    // Index 0 puts the new content ahead of all existing entries, and nothing is
                    // added when brandKitContents is null.
                    placeholders.brandKitContext.brandKitContents?.add(0, clone)

                    placeholders.insertContent(original)
                    // A given follow-up runs instead of clearLoading, so this path leaves loading
                    // as it is.
                    if (andDo != null)
                        andDo.invoke()
                    else
                        placeholders.clearLoading()
                } else {
                    placeholders.clearLoading()
                    placeholders.showLoadError(error = true)
                }
            }
        } else {
            placeholders.clearLoading()
            placeholders.showLoadError(error = true)
        }
    }
}
