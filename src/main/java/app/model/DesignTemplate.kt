/*
 * Holds a design template deserialized by Gson, whose identity is its numeric id alone. It also
 * derives values from the cached sections and from page data. findFormat looks up the template's
 * format among cached sections, getPreviewUrl passes dimensions into the overridable getCover, and
 * getCreditCost prefers a server credit count over a format-based default.
 */
package app.model

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.google.gson.annotations.SerializedName

open class DesignTemplate : SizeHolder {

    @SerializedName("id")
    var id: Long = 0

    @SerializedName("format")
    var format: Long = 0
        private set

    /**
     * Filled from either the "url" or the "cover" JSON key.
     */
    @SerializedName(value = "url", alternate = ["cover"])
    var cover: String? = null
        private set

    @SerializedName("is_premium")
    var isPremium: Boolean = false
        private set

    @SerializedName("credits")
    var credits: Int? = null
        private set

    /**
     * Excluded from Gson serialization, so a parsed template starts with a null size until
     * something assigns it.
     */
    @Transient
    override var size: Size? = null

    /**
     * Returns null when no cached section has an id equal to format.
     */
    fun findFormat(): Format? = Cache.getSections().find { it.id == format }

    open fun getCover(width: Double?, height: Double?, useSquarePreviewIfPossible: Boolean): String? = cover

    /**
     * Dimensions come from the format when one is given, otherwise from the first page of the
     * project; the base getCover ignores them and returns cover, so only overrides use them.
     */
    fun getPreviewUrl(format: Format?, template: Project?, useSquarePreviewIfPossible: Boolean = false): String? =
            getCover(
                    format?.width?.toDouble() ?: template?.pages?.firstOrNull()?.width,
                    format?.height?.toDouble() ?: template?.pages?.firstOrNull()?.height,
                    useSquarePreviewIfPossible
            )

    /**
     * A non-null credits value wins. Otherwise the cost is 2 for a "presentation" format or a
     * campaign format keyed "presentations", and 1 otherwise; with f null both keys compare as
     * null, giving 1.
     */
    open fun getCreditCost(f: Format?) = credits ?: if (
            f?.key != "presentation" && f?.findCampaignFormat()?.key != "presentations"
    ) {
        1
    } else {
        2
    }

    fun clearName(userId: String) {
        name = null
    }

    /**
     * Two templates are equal only when their runtime classes match exactly and their ids match,
     * so a subclass instance never equals a base instance with the same id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as DesignTemplate

        if (id != other.id) return false

        return true
    }

    override fun hashCode() = id.hashCode()

    override fun toString() = id.toString()

    @SerializedName("name")
    var name: String? = null
        private set
}
