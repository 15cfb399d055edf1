/*
 * Converts a BrandKitItem to a JSONObject by returning its jo property.
 */
package com.dorderio.app.activity.main

import app.model.BrandKitItem
import org.json.JSONObject

object BrandKitItemJson : (BrandKitItem) -> JSONObject {
    override fun invoke(item: BrandKitItem): JSONObject = item.jo
}
