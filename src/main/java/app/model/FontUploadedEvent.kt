package app.model

import com.dorderio.app.fragments.library.BrandKitContext
import com.google.gson.annotations.SerializedName

/**
 * A font family of the online font library: its style variants, the file of each variant and the
 * languages it covers. An entry made by getVariant holds one variant only. Whether the family is
 * in a brand kit is remembered per brand kit once it is known.
 */
class FontUploadedEvent(family: String) : FontFamily(family) {
    @SerializedName("variants")
    var variants: List<String> = emptyList()

    @SerializedName("files")
    var files: Map<String, String> = emptyMap()

    /** Its styles are its files, by variant ("regular", "700", ...). */
    override var styles: MutableMap<String, String>
        get() = files.toMutableMap()
        set(value) { files = value }

    @SerializedName("languages")
    var languages: List<String> = emptyList()

    @Transient
    private var variant: String? = null

    @Transient
    private var addedTo: MutableMap<BrandKitContext?, Boolean>? = null

    /**
     * The family, followed by the variant for a single-variant entry.
     */
    val name get() = variant?.let { "$family $it" } ?: family

    fun isAddedTo(context: BrandKitContext?): Boolean? = addedTo?.get(context)

    fun setInBrandKit(context: BrandKitContext?, inBrandKit: Boolean) = setAddedTo(context, inBrandKit)

    /** A null [added] (the brand kit checked, without the family) reads as not added; only a context never checked gives null. */
    fun setAddedTo(context: BrandKitContext?, added: Boolean?) {
        (addedTo ?: mutableMapOf<BrandKitContext?, Boolean>().also { addedTo = it })[context] = added ?: false
    }

    /**
     * An entry for one variant, or null when the variant has no file. With sansSerifFallback, a
     * variant without a file uses the family's first file.
     */
    fun getVariant(variant: String, sansSerifFallback: Boolean): FontUploadedEvent? {
        val url = files[variant] ?: files.values.firstOrNull()?.takeIf { sansSerifFallback } ?: return null
        return FontUploadedEvent(family).also {
            it.variants = listOf(variant)
            it.files = mapOf(variant to url)
            it.languages = languages
            it.variant = variant
        }
    }
}
