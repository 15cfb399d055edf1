/*
 * Models a brand-kit colour palette. The JSON constructor reads the palette id and colours from
 * "data" and stamps that id on every colour. putAssetFields writes the colours back, and addTo
 * puts the palette at the front of the context's palette list.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.mapJsonArrayTo
import app.model.BrandKitColor
import app.model.BrandKitItem
import org.json.JSONArray
import org.json.JSONObject

class BrandKitPalette : BrandKitItem {
    var paletteId: Long = 0L
    var colors = mutableListOf<BrandKitColor>()

    /** The first palette that a user makes is the default one. */
    var isDefault = false

    constructor(type: String = BrandKitAssetType.PALETTE.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        joItem.getJSONObject("data").run {
            name = optString("name")
            paletteId = optLong("id")
            optJSONArray("colors").mapJsonArrayTo(colors) { jo -> BrandKitColor(jo).apply { paletteId = this@BrandKitPalette.paletteId } }
        }
    }

    override fun putAssetFields(jo: JSONObject) = jo.put("colors", JSONArray().apply {
            colors.forEach { put(it.toJson()) }
        }).apply { if (isDefault) put("is_default", true) }

    override fun addTo(context: BrandKitContext, id: Long, verify: Boolean): BrandKitAssetType? {
        val palettes = context.brandKitPalettes

        // With verify set, null is returned for a duplicate assetId and also when the context has
        // no palette list, since any on null gives null.
        return if (verify && palettes?.any { it.assetId == assetId } != false)
            null
        else {
            palettes?.add(0, this)
            BrandKitAssetType.PALETTE
        }
    }

    /**
     * The JSON constructor never reads "is_default", so the flag is copied by hand after the round
     * trip.
     */
    public override fun clone() = BrandKitPalette(toJsonWithIds()).also { it.isDefault = isDefault }

    /**
     * Writes the palette id into "data", where the JSON constructor reads it back as paletteId.
     */
    fun toJsonWithIds(): JSONObject = toJson().apply { put("id", assetId).getJSONObject("data").put("id", paletteId) }
}
