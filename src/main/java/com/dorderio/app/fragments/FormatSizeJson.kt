/*
 * Builds JSON with the format's width and height as floats plus its unit; null values leave out
 * their keys.
 */
package com.dorderio.app.fragments

import app.model.Format
import org.json.JSONObject

internal class FormatSizeJson(private val format: Format?) : () -> JSONObject {
    override fun invoke() = JSONObject().put("width", format?.width?.toFloat()).put("height", format?.height?.toFloat()).put("unit", format?.unit)
}
