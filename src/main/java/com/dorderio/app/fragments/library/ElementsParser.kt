/*
 * Turns one JSON entry into an item of the list's asset type, or null. Entries of other types are
 * dropped, except folders, which go into containedFolders when it is given.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import app.model.FolderAsset
import org.json.JSONObject

internal class ElementsParser(val elements: BrandKitElements<BrandKitItem>, val containedFolders: MutableList<FolderAsset>?) : (JSONObject) -> BrandKitItem? {
    override fun invoke(it: JSONObject): BrandKitItem? {
        val type = it.optString("type")

        // Case is ignored; a parse failure is logged and yields null, so one bad entry does not
        // abort the list.
        return if (type.equals(elements.assetType.name, true)) {
            try {
                elements.parseItem(it)
            } catch (t: Throwable) {
                BrandKitContext.logBrokenItem(it, t)
                null
            }
        } else {
            if (type.equals(BrandKitAssetType.FOLDER.name, true))
                containedFolders?.add(FolderAsset(it))
            null
        }
    }
}
