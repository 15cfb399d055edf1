/*
 * Models a brand-kit font asset that is read from and written to JSON, with its files kept as
 * FontSource entries. The JSON constructor and putAssetFields use the same keys. clone round-trips
 * through toJson into that constructor, so the copy gets new FontSource objects. addTo puts the
 * font at the front of a BrandKitContext's lists, and findVariant picks which stored variant
 * serves a requested one.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.getFontWeight
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.toFontStyleName
import app.core.AppLogger
import app.model.BrandKitItem
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

class BrandKitFont : BrandKitItem {
    /**
     * Variant may be empty; type is "ttf" when not given.
     */
    class FontSource(var source: String, val variant: String = "", val type: String = "ttf")

    val isSystemFont: Boolean
    val isEmbeddedFont: Boolean
    var family: String
    var sources = mutableListOf<FontSource>()

    /** A font bought with a licence. */
    val licensed get() = licence != null

    /** A font whose files were uploaded, not taken from the system, the app or Google Fonts. */
    val uploaded get() = !isSystemFont && !isEmbeddedFont && sources.none { it.source.contains("fonts.gstatic.com") }

    constructor(family: String, type: String) : super(0L, type, 0, 0L) {
        this.family = family
        isSystemFont = false
        isEmbeddedFont = false
    }

    constructor(joItem: JSONObject) : super(joItem) {
        joItem.getJSONObject("data").run {
            // A missing or null name keeps the inherited one, and a missing family becomes an
            // empty string.
            if (isNull("name").not())
                name = getString("name")

            family = optString("family")
            isSystemFont = optBoolean("is_system_font")
            isEmbeddedFont = optBoolean("is_embedded_font")

            // Each entry needs "source" and "type" or org.json throws, while "variant" may be
            // absent.
            getJSONArray("sources").mapJsonArrayTo(sources) {
                FontSource(it.getString("source"), it.optString("variant"), it.getString("type"))
            }
        }
    }

    override fun putAssetFields(jo: JSONObject): JSONObject {
        // An empty family and empty variants are left out, and the JSON constructor reads them
        // back as empty strings.
        if (family.isNotEmpty())
            jo.put("family", family)

        return jo
                .put("is_system_font", isSystemFont)
                .put("is_embedded_font", isEmbeddedFont)
                .put("sources", JSONArray().apply {
                    sources.forEach {
                        put(JSONObject()
                            .put("source", it.source)
                            .apply { if (it.variant.isNotEmpty()) put("variant", it.variant) }
                            .put("type", it.type))
                    }
                })
    }

    override fun addTo(context: BrandKitContext, id: Long, verify: Boolean): BrandKitAssetType? {
        val fonts = context.brandKitFonts

        // With verify set, null is returned when a font with this assetId is already listed. It is
        // also returned when the context has no font list, because any on null gives null and null
        // != false holds.
        return if (verify && fonts?.any { it.assetId == assetId } != false)
            null
        else {
            context.brandKitPages?.addAll(0, context.toFontFamilies(listOf(this)))
            fonts?.add(0, this)
            BrandKitAssetType.FONT
        }
    }

    public override fun clone() = BrandKitFont(toJson().put("id", assetId))

    /**
     * Example: with sources Regular, Bold and Italic and the request "BoldItalic", there is no
     * exact match. The request ends with italic and only "Italic" contains it, so "Italic" is
     * returned.
     */
    fun findVariant(variant: String): String {
        if (sources.any { it.variant == variant })
            return variant

        val searchedWeight = variant.toFontStyleName().getFontWeight()
        val searchedItalic = variant.endsWith("italic", true)

        return when {
            sources.isEmpty() -> "Regular"
            sources.size == 1 -> sources.first().variant
            else -> {
                val searchedVariants = sources.map { it.variant }
                AppLogger.logVerbose("searchedVariants: $searchedVariants")

                val filteredByItalic = searchedVariants.filter { searchedItalic == it.contains("italic", ignoreCase = true) }
                AppLogger.logVerbose("filteredByItalic: $filteredByItalic")

                // Closest weight among the variants with the requested italic style, or among all variants if none has it
                (filteredByItalic.ifEmpty { searchedVariants }).minByOrNull {
                    abs(it.toFontStyleName().getFontWeight() - searchedWeight)
                }!!.also {
                    AppLogger.logVerbose("searched weight: $searchedWeight, found $it")
                }
            }
        }

    }
}
