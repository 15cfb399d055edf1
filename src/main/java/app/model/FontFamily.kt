/*
 * Models a font family identified by its family name, holding a map keyed by style name plus flags
 * and an optional brand-kit context. The style-matching methods all work from the weight map built
 * by getStyleWeights, and treat a style as italic when its name contains "italic" in any case.
 * Equality and hashing use the family name only. Lookup resolves a name against several font
 * sources in a fixed order.
 */
package app.model

import app.callbacks2.AppConfig
import app.core.AppLogger
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.brandKitPages
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.getFontWeight
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.toJsonString
import com.google.gson.annotations.SerializedName
import kotlin.math.abs

open class FontFamily(@SerializedName("family") val family: String): Cloneable {
    public override fun clone(): FontFamily {
        // Copies through a JSON round trip, and builds a copy by hand only when fromJson returns
        // null.
        return fromJson(toJsonString(), FontFamilyTypeToken()) ?: FontFamily(family).also {
            it.context = context
            it.isBold = isBold
            it.styles = styles.toMutableMap()
        }
    }

    @SerializedName("b")
    var isBold: Boolean = false

    @SerializedName("missing")
    private var missing: Boolean = false

    @SerializedName("context")
    var context: BrandKitContext? = null

    /** A family of uploaded or licensed fonts. */
    @SerializedName("custom")
    var isCustom: Boolean = false

    open var styles: MutableMap<String, String> = mutableMapOf()

    /**
     * With two or more styles, it keeps only the styles whose italic flag matches, or all styles
     * if none match. It then picks the style with the smallest weight difference; for example, 400
     * and 700 searched at 600 give 700. On a tie, the first style reached in iteration wins.
     */
    fun findClosestStyle(searchedWeight: Int, isItalic: Boolean): String {
        return if (styles.isEmpty())
            "Regular"
        else if (styles.size == 1)
            // A single style is returned whatever weight or italic flag was asked for.
            styles.keys.first()
        else {
            val searchedStyles = getStyleWeights()

            AppLogger.logVerbose("searchedStyles: $searchedStyles")

            val filteredByItalic = HashMap(searchedStyles.filterKeys { (isItalic == it.contains("italic", true)) })

            AppLogger.logVerbose("filteredByItalic: $filteredByItalic")

            val searchedWeightsByItalic = filteredByItalic.ifEmpty { searchedStyles }

            var closestStyle: String? = null
            var closestVariance = 0

            for ((style, weight) in searchedWeightsByItalic) {
                val variance = abs(weight - searchedWeight)

                if (closestStyle == null || variance < closestVariance) {
                    closestStyle = style
                    closestVariance = variance
                }
            }

            AppLogger.logVerbose("searched weight: $searchedWeight, found weight: ${styles[closestStyle]}")

            closestStyle!!
        }
    }

    /**
     * Keeps the styles of weight 600 or more whose italic flag matches the argument.
     */
    fun getBoldWeights(isItalic: Boolean): Map<String, Int> {
        return getStyleWeights().filter {
            it.value >= 600
        }.filter {
            isItalic == it.key.contains("italic", true)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as FontFamily

        if (family != other.family) return false

        return true
    }

    override fun hashCode(): Int {
        return family.hashCode()
    }

    /**
     * Each style name is turned into a weight by getFontWeight, so the result depends only on the
     * keys of styles.
     */
    fun getStyleWeights(): Map<String, Int> {
        val searchedStyles = mutableMapOf<String, Int>()

        for (style in styles.keys) {
            searchedStyles[style] = style.getFontWeight()
        }

        return searchedStyles
    }

    fun hasContext() = context != null

    fun getStyleName(weight: Int, italic: Boolean): String? {
        // Needs an exact weight match and returns null when no style matches.
        return getStyleWeights().filterValues { it == weight }.filterKeys { italic == it.contains("italic", true) }.keys.let { if (it.isNotEmpty()) it.first() else null }
    }

    object Lookup {
        fun findLocalOrNew(name: String): FontFamily {
            AppLogger.logWarning("FONT FAMILY ($name) NOT FOUND, USING FIRST LOCAL FONT")
            // Falls back to a new family with no styles when no matching font is found.
            return Fonts.instance.getGoogleFonts().find { it.name == name } ?: FontFamily(name)
        }

        /**
         * Searches in order: configured families, then fonts, then company brand-kit pages, then
         * user brand-kit pages. Returns null if none match.
         */
        fun findByName(name: String) =
            AppConfig.fontFamilies.firstOrNull { it.matchesName(name) } ?:
            Fonts.instance.getFonts().firstOrNull { it.matchesName(name) } ?:
            BrandKitContext.COMPANY_ASSETS.brandKitPages?.firstOrNull { it.matchesName(name) } ?:
            BrandKitContext.USER_ASSETS.brandKitPages?.firstOrNull { it.matchesName(name) }

        private fun FontFamily.matchesName(name: String) =
            family == name
    }
}
