/*
 * Models one design page read from JSON, where most fields accept two alternative keys. The
 * getters turn a zero width or height into 300 and a null string into an empty one. matchesSize
 * compares the page against a single format. getFormatName and getDisplayName try progressively
 * looser lookups over the cached formats through findMatchingName and findFormatName, then try
 * workspace items, and finally fall back to the stored id or a text of the page size. The
 * remaining helpers build thumbnail URLs, cache files and copies.
 */
package app.model

import app.display.ResourceHelper
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.convertFromInches
import com.dorderio.app.utilities.isNonDefaultCompany
import com.dorderio.app.utilities.replaceImageSize
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.google.gson.annotations.SerializedName
import kotlin.jvm.internal.Ref
import java.io.File
import kotlin.math.abs

class Page : Cloneable {
    @SerializedName(value = "inOutDuration", alternate = ["page_in_out_duration"])
    var inOutDuration: Long? = null

    @SerializedName(value = "animateElementsTogether", alternate = ["animate_elements_together"])
    var animateElementsTogether = false

    @SerializedName(value = "elementAnimations", alternate = ["element_animations"])
    var elementAnimations: Map<String, String>? = null

    @SerializedName(value = "thumbnail", alternate = ["url"])
    var thumbnail: String? = null

    /**
     * Empty unless a thumbnail exists and lastMod is positive; otherwise lastMod is appended as a
     * query string, so a new lastMod yields a different URL.
     */
    val thumbnailUrl: String
        get() = if (thumbnail != null && lastMod > 0L) "$thumbnail?$lastMod" else ""

    @SerializedName(value = "id", alternate = ["design_id"])
    var id: Long = 0

    @SerializedName("last_mod")
    var lastMod: Long = 0

    /** Where the page's SVG is cached. */
    @get:JvmName("svgCacheFileOfId")
    val svgCacheFile: File get() = ThumbnailUrl.svgCacheFile(id)

    @SerializedName(value = "width", alternate = ["size_width"])
    var width = 0.0
        get() {
            // A zero, which is also the value when the key is absent, is treated as unset: the
            // getter stores and returns 300.
            if (field == 0.0) field = 300.0
            return field
        }

    @SerializedName(value = "height", alternate = ["size_height"])
    var height = 0.0
        get() {
            if (field == 0.0) field = 300.0
            return field
        }

    @SerializedName("animation")
    var animation: String? = null

    /**
     * What the page was made from: its content, a source design or file, and editor attributes.
     */
    @SerializedName("content")
    var content: String? = null

    @SerializedName("source_id")
    var sourceId: Long? = null

    @SerializedName("source")
    var source: String? = null

    @SerializedName("attributes")
    var attributes: Map<String, String>? = null

    @SerializedName(value = "minimumDuration", alternate = ["minimum_duration"])
    var minimumDuration: Long? = null
        private set

    @SerializedName(value = "pageDuration", alternate = ["page_duration"])
    var pageDuration: Long? = null

    @SerializedName("format_id")
    var formatId: String = ""
        get() {
            // Gson assigns fields by reflection and can store null despite the non-null type, so
            // the getter replaces it with an empty string.
            if (field == null) field = ""
            return field
        }

    @SerializedName("project_id")
    var projectId: String = ""
        get() {
            if (field == null) field = ""
            return field
        }

    @SerializedName(value = "unit", alternate = ["size_unit"])
    var unit: String = ""
        private set
        get() { // Nullity check
            if (field == null) field = ""
            return field
        }

    /**
     * Passes when both conditions hold. First, the format id is ignored, or it is not trusted and
     * the page has none, or formatId equals the format's id or key. Second, a trusted and
     * not-ignored id skips the size test, or width, height and unit match exactly, or, when
     * ignoreUnit is set and the format has a unit, both sizes converted at dpi differ by under 1
     * in each dimension; a "px" page also gets a try at 72.
     */
    fun matchesSize(
        f: Format,
        checkDimensions: Boolean,
        ignoreFormatId: Boolean,
        trustFormatId: Boolean,
        ignoreUnit: Boolean
    ): Boolean {
        // Callers pass project.isPdf here, so PDF projects compare at 72 and others at 96.
        val dpi = if (checkDimensions) 72f else 96f
        val w = width.toFloat()
        val h = height.toFloat()
        val u = unit

        return (ignoreFormatId || !trustFormatId && formatId.isEmpty() || f.id.toString() == formatId || f.key == formatId)
                && (!ignoreFormatId && trustFormatId || f.width == w && f.height == h && f.unit == u || run {
                    val fu = f.unit
                    ignoreUnit && fu != null && (
                            abs(convertFromInches(w, u, dpi) - convertFromInches(f.width, fu, dpi)) < 1f &&
                            abs(convertFromInches(h, u, dpi) - convertFromInches(f.height, fu, dpi)) < 1f ||
                            u == "px" &&
                            abs(convertFromInches(w, u, 72f) - convertFromInches(f.width, fu, 72f)) < 1f &&
                            abs(convertFromInches(h, u, 72f) - convertFromInches(f.height, fu, 72f)) < 1f
                    )
                }
        )
    }

    /**
     * Copies the page by a JSON round trip, so only serialized fields survive; the !! throws if
     * parsing yields null.
     */
    public override fun clone() = toJsonString().fromJsonSafe(object : com.google.gson.reflect.TypeToken<Page>() {})!!

    /**
     * Returns a format key, not a label. The lookups run in this order: trusted id, the project's
     * format id, size ignoring id in regular and then custom formats, regular formats ignoring
     * unit while still checking id, and custom formats ignoring both. Then, unless forDisplay is
     * set, the first workspace item with an exact size match is used. Last comes formatId unless
     * it is empty or "0".
     */
    fun getFormatName(project: Project, forDisplay: Boolean = false): String? {
        // Formats keyed "CUSTOM_FORMATS" are kept apart so custom entries are only tried after
        // regular ones at each looseness level.
        val allRegularFormats = Cache.getAllFormats()
            .filter { it.key != "CUSTOM_FORMATS" }

        val allCustomFormats = Cache.getAllFormats()
            .filter { it.key == "CUSTOM_FORMATS" }

        return findMatchingName(allRegularFormats, project.isPdf, trustFormatId = true)
            ?: findMatchingName(allRegularFormats, project.isPdf, useFormatId = project.format)
            ?: findMatchingName(allRegularFormats, project.isPdf, ignoreFormatId = true)
            ?: findMatchingName(allCustomFormats, project.isPdf, ignoreFormatId = true)
            ?: findMatchingName(allRegularFormats, project.isPdf, ignoreUnit = true)
            ?: findMatchingName(allCustomFormats, project.isPdf, ignoreFormatId = true, ignoreUnit = true)
            // Workspace items are only looked at when not skipped through the flag
            ?: Cache.workspaces.takeUnless { forDisplay }?.firstNotNullOfOrNull { workspace ->
                workspace.items.firstOrNull {
                    // Exact float equality, with no tolerance as in matchesSize.
                    it.size.width == width.toFloat() && it.size.height == height.toFloat() && it.unit == unit
                }
            }?.key
            ?: formatId.takeIf { it.isNotEmpty() && it != "0" }
    }

    /**
     * Follows the same cascade as getFormatName but yields labels. The trailing let attaches only
     * to the workspace step, so a label from findFormatName is returned as is, and when everything
     * else fails the result is describeSize().
     */
    fun getDisplayName(project: Project, forDisplay: Boolean): String? {
        val allRegularFormats = Cache.getAllFormats()
                .filter { it.key != "CUSTOM_FORMATS" }

        val allCustomFormats = Cache.getAllFormats()
                .filter { it.key == "CUSTOM_FORMATS" }

        return findFormatName(allRegularFormats, forDisplay, project.isPdf, trustFormatId = true)
                ?: findFormatName(allRegularFormats, forDisplay, project.isPdf, useFormatId = project.format)
                ?: findFormatName(allRegularFormats, forDisplay, project.isPdf, ignoreFormatId = true)
                ?: findFormatName(allCustomFormats, forDisplay, project.isPdf, ignoreFormatId = true)
                ?: findFormatName(allRegularFormats, forDisplay, project.isPdf, ignoreUnit = true)
                ?: findFormatName(allCustomFormats, forDisplay, project.isPdf, ignoreFormatId = true, ignoreUnit = true)
                ?: Cache.workspaces.singleOrNull {
                    it.items.any {
                        it.size.width == width.toFloat() && it.size.height == height.toFloat() && it.unit == unit
                    }
                }?.let {
                    (it.size.takeIf { it != 0 }?.let { ResourceHelper.getString(it) } ?: it.name) +
                            " - " + it.items.first {
                        it.size.width == width.toFloat() && it.size.height == height.toFloat() && it.unit == unit
                    }.name
                }
                .let { f ->
                    if (f != null && forDisplay) ResourceHelper.getStringWithArgs(R.string.s1_s2_in_brackets, f, describeSize())
                    else f ?: describeSize()
                }
    }

    /**
     * Walks the list, matching a bare Format with no section and otherwise each format inside the
     * section. A format matching useFormatId overwrites earlier results, while a size-only match
     * is taken only if nothing matched yet. Without useFormatId the walk stops after the first
     * entry that produced a match.
     */
    fun findFormatName(
            l: List<FormatSection>,
            forDisplay: Boolean,
            checkDimensions: Boolean,
            useFormatId: String? = null,
            ignoreFormatId: Boolean = false,
            trustFormatId: Boolean = false,
            ignoreUnit: Boolean = false
    ): String? {
        // These holders let the nested matchFormat update results that the enclosing function
        // reads afterwards.
        val exact = Ref.ObjectRef<FormatSection?>()
        val fallback = Ref.ObjectRef<Format?>()

        fun matchFormat(g: Format, section: FormatSection?) {
            if (
                useFormatId != null && (g.key == useFormatId || g.id.toString() == useFormatId) &&
                matchesSize(g, checkDimensions, ignoreFormatId, trustFormatId, true) ||
                fallback.element == null && matchesSize(g, checkDimensions, ignoreFormatId, trustFormatId, ignoreUnit)
            ) {
                exact.element = section
                fallback.element = g
            }
        }

        for (x in l) {
            val format = x as? Format

            when {
                format != null -> matchFormat(format, null)

                else -> x.formats.forEach { matchFormat(it, x) }
            }

            if (fallback.element != null && useFormatId == null)
                break
        }

        // When the chosen format is the one named by useFormatId, its own sizeText is shown;
        // otherwise the page's own size text is used.
        val exactFound = fallback.element?.key == useFormatId || fallback.element?.id?.toString() == useFormatId
        val withName = fallback.element?.let { fallback ->
            when {
                fallback.label.isEmpty() -> {
                    if (exactFound) fallback.sizeText else describeSize()
                }
                forDisplay -> {
                    ResourceHelper.getStringWithArgs(
                        R.string.s1_s2_in_brackets,
                        fallback.label,
                        if (exactFound) fallback.sizeText else describeSize()
                    )
                }
                else -> fallback.label
            }
        }
        val section = exact.element
        // The section label is prefixed only for a format found inside a section, for non-PDF
        // checks, and when isNonDefaultCompany is false.
        return if (withName != null && section != null && !checkDimensions && !isNonDefaultCompany)
            "${section.label} - $withName"
        else withName
    }

    /**
     * Picks a smaller size segment for narrow pages. For example, width 100 and height 600 give a
     * ratio of 0.17, which turns "/1754/" into "/344/", while a ratio of 0.3 gives "/877/"; other
     * paths pass through unchanged.
     */
    fun adjustSizePath(path: String): String {
        val url = thumbnailUrl

        var newPath = path
        if (newPath == "/1754/") {
            if (width / height < 0.2)
                newPath = "/344/"
            else if (width / height < 0.4)
                newPath = "/877/"
        } else if (newPath == "/877/" && width / height < 0.4)
            newPath = "/344/"

        return url.replaceImageSize(newPath)
    }

    override fun toString() = "pageId = $id, projectId = $projectId"

    /**
     * Recursing into sections, a nested result replaces name only when non-null. The override and
     * early-stop rules match findFormatName, but this returns the format key.
     */
    fun findMatchingName(
            l: List<FormatSection>,
            checkDimensions: Boolean,
            useFormatId: String? = null,
            ignoreFormatId: Boolean = false,
            trustFormatId: Boolean = false,
            ignoreUnit: Boolean = false
    ): String? {
        var name: String? = null

        for (x in l) {
            val format = x as? Format
            if (format == null)
                name = findMatchingName(x.formats, checkDimensions, useFormatId, ignoreFormatId, trustFormatId, ignoreUnit) ?: name
            else if (
                useFormatId != null && (format.key == useFormatId || format.id.toString() == useFormatId) &&
                matchesSize(format, checkDimensions, ignoreFormatId, trustFormatId, true) ||
                name == null && matchesSize(format, checkDimensions, ignoreFormatId, trustFormatId, ignoreUnit)
            )
                name = format.key

            if (name != null && useFormatId == null)
                break
        }

        return name
    }

    /**
     * Joins the two formatted numbers with a multiplication sign and appends the unit, which may
     * be empty.
     */
    fun describeSize() = ResourceHelper.formatDecimal(width) + " \u00D7 " + ResourceHelper.formatDecimal(height) + " " + unit

    /**
     * Resolves to designSvgCache/projectId/id.svg under the external directory, creating the
     * folders on every call.
     */
    fun getSvgCacheFile(): File =
        File(ResourceHelper.externalDirectory, "designSvgCache${File.separator}$projectId").apply {
            mkdirs()
        }.let {
            File(it, "$id.svg")
        }
}
