/*
 * Forwards a failed sticker load's exception, reason and data to reportLicenseError.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

val AddOrReplaceStickerError = { activity: StickerViewEditorActivity, reason: String, e: Exception, data: JSONObject? ->
	activity.reportLicenseError(e, reason, data)
}
