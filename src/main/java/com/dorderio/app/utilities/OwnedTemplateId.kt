/*
 * Gives purchase_id for brand_template purchases, otherwise null.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

object OwnedTemplateId : (JSONObject) -> Long? {

    override fun invoke(it: JSONObject) = if (it.optString("purchase_type") == "brand_template") it.getLong("purchase_id") else null
}
