package com.dorderio.app.model

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import app.display.cacheDirectory
import app.model.ElementActionItem
import app.model.FontFamily
import app.model.FontVariant
import app.model.Page
import app.model.ThumbState
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * One element of a design as the editor page reports it (camelCase JSON keys), or one item of the
 * sticker editor and the pickers. The actions offered for it follow its type, its state and the
 * permissions that the design's restrictions give its type.
 */
class EditorElement(@SerializedName("id") val id: String, @SerializedName("type") var type: ElementType) : MarketplaceItem() {
    /**
     * A choice of a restricted video element: the video and its thumbnail.
     */
    class Source(val url: String, val thumbUrl: String) {
        var size: Size? = null
    }

    constructor(id: String, typeKey: String) : this(id, ElementType.fromKey(typeKey))

    private constructor() : this("", ElementType.unknown)

    /**
     * Reads the editor's JSON of an element. Its permissions are those that restrictions give its
     * type, overridden by the element's own; sub-elements and sticker texts are read the same way.
     */
    constructor(json: JSONObject, restrictions: JSONObject, page: Page?, context: Context?, track: Boolean) :
            this(json.optString("id"), ElementType.fromKey(json.optString("type"))) {
        permissions = JSONObject((restrictions.optJSONObject(type.key) ?: JSONObject()).toString())
        json.optJSONObject("permissions")?.let { own -> own.keys().forEach { permissions.put(it, own.get(it)) } }
        options = json.optJSONObject("options")
        text = json.optStringOrNull("text")
        url = json.optStringOrNull("url")
        thumbUrl = json.optStringOrNull("thumbUrl")
        mediaId = json.optStringOrNull("mediaId")
        provider = json.optStringOrNull("provider")
        description = json.optStringOrNull("description")
        fillColor = json.optStringOrNull("fillColor")
        strokeColor = json.optStringOrNull("strokeColor")
        if (json.has("strokeWidth")) strokeWidth = json.optDouble("strokeWidth").toFloat()
        if (json.has("strokeOpacity")) strokeOpacity = json.optDouble("strokeOpacity").toFloat()
        opacity = json.optDouble("opacity", 1.0).toFloat()
        rotation = json.optDouble("rotation", 0.0).toFloat()
        scale = json.optDouble("scale", 1.0).toFloat()
        position = PointF(json.optDouble("x", 0.0).toFloat(), json.optDouble("y", 0.0).toFloat())
        if (json.has("width") && json.has("height"))
            size = Size(json.optDouble("width"), json.optDouble("height"))
        json.optJSONObject("crop")?.let {
            cropArea = RectF(it.optDouble("left").toFloat(), it.optDouble("top").toFloat(), it.optDouble("right").toFloat(), it.optDouble("bottom").toFloat())
        }
        locked = json.optBoolean("locked")
        imageLocked = json.optBoolean("imageLocked")
        flippedHorizontally = json.optBoolean("flipHorizontal")
        flippedVertically = json.optBoolean("flipVertical")
        isVector = json.optBoolean("vector")
        isEmailOnly = json.optBoolean("emailOnly")
        if (json.has("startTime")) startTime = json.optLong("startTime")
        if (json.has("endTime")) endTime = json.optLong("endTime")
        fadeTime = json.optLong("fadeTime")
        if (json.has("positionTime")) positionTime = json.optLong("positionTime")
        animation = json.optStringOrNull("animation") ?: page?.elementAnimations?.get(id)
        autoPlay = json.optBoolean("autoplay")
        mute = json.optBoolean("mute")
        moveToNext = json.optBoolean("moveToNext")
        videoControls = json.optBoolean("videoControls")
        fullscreen = json.optBoolean("fullscreen")
        loop = json.optBoolean("loop")
        youTubeVideo = json.optBoolean("youtube")
        parentId = json.optStringOrNull("parentId")
        innerElementKey = json.optStringOrNull("innerElementKey")
        innerElementDict = json.optJSONObject("innerElement")
        json.optJSONObject("font")?.let { font ->
            val family = font.optString("family")
            textSettings = TextSettings(
                FontVariant(FontFamily.Lookup.findByName(family) ?: FontFamily.Lookup.findLocalOrNew(family), font.optString("style", "Regular"), font.optBoolean("synthetic"), track),
                font.optDouble("size", 16.0).toFloat()
            ).apply {
                bold = font.optBoolean("bold")
                italic = font.optBoolean("italic")
                underline = font.optBoolean("underline")
                allCaps = font.optBoolean("allCaps")
                lineSpacing = font.optDouble("lineSpacing", 0.0).toFloat()
                letterSpacing = font.optDouble("letterSpacing", 0.0).toFloat()
                paragraphSpacing = font.optDouble("paragraphSpacing", 0.0).toFloat()
                alignment = font.optStringOrNull("alignment")?.let { a -> TextSettings.Alignment.values().find { it.name == a } } ?: TextSettings.Alignment.unknown
            }
        }
        vectorShapes = json.optJSONArray("vectorShapes")?.let { parts(it, ElementType.shape) }
        vectorStrokes = json.optJSONArray("vectorStrokes")?.let { parts(it, ElementType.shape) }
        subElements = json.optJSONArray("subElements")?.let { array ->
            (0 until array.length()).map { EditorElement(array.getJSONObject(it), restrictions, page, context, track).also { sub -> sub.parentId = id; sub.parent = this; if (context != null) sub.updateApplicableActions(context) } }
        } ?: emptyList()
        stickerTexts = json.optJSONArray("stickerTexts")?.let { array ->
            (0 until array.length()).map { EditorElement(array.getJSONObject(it), restrictions, page, context, track).also { sub -> sub.parentId = id; sub.parent = this } }
        }
        if (context != null) updateApplicableActions(context)
    }

    var text: String? = null
    var mediaId: String? = null
    var svgString: String? = null
    /** A shape's SVG path data, beside the whole SVG in svgString. */
    var svgPath: String? = null
    var size: Size? = null
    var cropArea: RectF? = null
    var fillColor: String? = null
    var strokeColor: String? = null
    var strokeWidth: Float? = null
    var strokeOpacity: Float? = null
    var opacity = 1f
    var rotation = 0f
    var scale = 1f
    var position = PointF()
    var locked = false
    var imageLocked = false
    var flippedHorizontally = false
    var flippedVertically = false
    var backgroundRemoved = false
    var isVector = false
    var cleanIcon = false
    var isEmailOnly = false
    var textSettings: TextSettings? = null

    /** A video element that plays from YouTube. */
    var youTubeVideo = false
    val isYouTubeVideo get() = youTubeVideo

    /** The text's font and style, kept in [textSettings]. */
    var font: FontVariant?
        get() = textSettings?.font
        set(value) { textSettings?.font = value }
    var bold: Boolean
        get() = textSettings?.bold == true
        set(value) { textSettings?.bold = value }
    var italic: Boolean
        get() = textSettings?.italic == true
        set(value) { textSettings?.italic = value }
    var vectorShapes: List<EditorElement>? = null
    var vectorStrokes: List<EditorElement>? = null

    // Timing in milliseconds, and the settings of video elements and video parts
    var startTime: Long? = null
    var endTime: Long? = null
    var fadeTime = 0L
    var positionTime: Long? = null
    var animation: String? = null
    var autoPlay = false
    var mute = false
    var moveToNext = false
    var videoControls = false
    var fullscreen = false
    var loop = false
    var speed = 1f
    var volume = 1f
    var cut = false
    var reverse = false
    var fitStretch = false

    // Layers: the group or sticker this element belongs to, and what it holds
    var parentId: String? = null
    @Transient var parent: EditorElement? = null
    var subElements: List<EditorElement> = emptyList()
    var stickerTexts: List<EditorElement>? = null
    var innerElementKey: String? = null
    @Transient var innerElementDict: JSONObject? = null
    /** The element's JSON as a picker read it. */
    @Transient var dict: JSONObject? = null

    @Transient var permissions = JSONObject()
    @Transient private var options: JSONObject? = null
    @Transient var applicableActions: MutableList<ElementActionItem> = mutableListOf()
    @Transient var thumbState: ThumbState? = null

    override val thumbSize: Size
        get() = getBestThumbVersion(false, true)?.size ?: size ?: Size(100, 100)

    override val licenseId: String
        get() = mediaId?.takeIf { it.isNotEmpty() } ?: id

    /**
     * The look of the element that its layer thumbnail is drawn in.
     */
    val baseThumbState get() = ThumbState(flippedHorizontally, flippedVertically, rotation, opacity)

    val thumbFile get() = thumbFileFor(id)

    /**
     * False only where the element's permissions say so; a missing permission allows.
     */
    fun permitted(key: String) = permissions.optBoolean(key, true)

    fun textOptions(): List<String>? = options?.optJSONArray("text")?.strings()
    fun imageOptions(): List<String>? = options?.optJSONArray("image")?.strings()
    fun colorOptions(): List<String>? = options?.optJSONArray("color")?.strings()
    fun videoOptions(): List<Source>? = options?.optJSONArray("video")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(VideoOptionMapper()) }
    }

    /**
     * Multi-selection takes whole elements only: not pages, video parts or the texts inside a
     * sticker.
     */
    fun allowMultiSelect() = !locked && type != ElementType.page && type != ElementType.videoPart && type != ElementType.textInsideSticker

    /**
     * Groups and stickers with texts open their layers.
     */
    fun showLayers() = type == ElementType.group || subElements.isNotEmpty() || !stickerTexts.isNullOrEmpty()

    /**
     * The outermost element that holds this one, following parentId through elementsById; the
     * element itself when it has no parent, and null when a parent is unknown.
     */
    fun findRoot(elementsById: Map<String, EditorElement>): EditorElement? {
        var element: EditorElement = this
        val seen = mutableSetOf(id)
        while (true) {
            val parentId = element.parentId ?: return element
            element = elementsById[parentId] ?: return null
            if (!seen.add(parentId)) return element
        }
    }

    /**
     * Builds the actions of the element's type that its state and permissions allow. A locked
     * element offers only unlocking.
     */
    fun updateApplicableActions(context: Context?) {
        val actions = mutableListOf<ElementActionItem>()
        fun add(type: ElementActionType, vararg children: ElementActionType) {
            if (!permitted(permissionOf(type))) return
            val item = ElementActionItem(context, type, this, 0)
            children.filter { permitted(permissionOf(it)) }.forEach { item.children.add(ElementActionItem(context, it, this, 0)) }
            actions += item
        }

        if (locked) {
            add(ElementActionType.Unlock)
            applicableActions = actions
            return
        }

        when (type) {
            ElementType.text, ElementType.textInsideSticker, ElementType.textSticker -> {
                add(ElementActionType.EditText)
                if (!textOptions().isNullOrEmpty()) add(ElementActionType.ReplaceText)
                add(ElementActionType.TextFont)
                add(ElementActionType.FontSize)
                add(ElementActionType.TextColor)
                if (type == ElementType.text) add(ElementActionType.HighlightColor)
                add(ElementActionType.TextStyleAll, ElementActionType.Bold, ElementActionType.Italic, ElementActionType.Underline, ElementActionType.BulletPoints)
                add(ElementActionType.TextAlignmentAll, ElementActionType.JustifyLeft, ElementActionType.JustifyCenter, ElementActionType.JustifyRight, ElementActionType.JustifyFull)
                add(ElementActionType.SpacingAll, ElementActionType.LineSpacing, ElementActionType.WordSpacing, ElementActionType.LetterSpacing, ElementActionType.CharacterSpacing)
                add(ElementActionType.LetterCaseAll, ElementActionType.UpperCase, ElementActionType.LowerCase)
            }
            ElementType.image, ElementType.background, ElementType.imageSticker -> {
                add(ElementActionType.ReplaceImage)
                add(ElementActionType.Crop)
                add(ElementActionType.Filters)
                add(ElementActionType.RemoveBackground)
                add(ElementActionType.FlipAll, ElementActionType.FlipHorizontal, ElementActionType.FlipVertical)
                if (type == ElementType.image) {
                    add(ElementActionType.UseAsBackground)
                    add(ElementActionType.LockImage)
                }
            }
            ElementType.logo, ElementType.icon, ElementType.sticker, ElementType.elementSticker, ElementType.svgSticker -> {
                add(ElementActionType.ReplaceElement)
                if (isVector || type == ElementType.svgSticker) {
                    if (vectorShapes.isNullOrEmpty()) add(ElementActionType.FillColor)
                    else vectorShapes!!.indices.forEach { index ->
                        if (permitted(permissionOf(ElementActionType.VectorFillColor))) actions += ElementActionItem(context, ElementActionType.VectorFillColor, this, index)
                    }
                    add(ElementActionType.StrokeColor)
                    add(ElementActionType.Stroke)
                }
                add(ElementActionType.FlipAll, ElementActionType.FlipHorizontal, ElementActionType.FlipVertical)
                if (type == ElementType.logo || type == ElementType.icon) add(ElementActionType.ConvertToImageBox)
            }
            ElementType.shape -> {
                add(ElementActionType.FillColor)
                add(ElementActionType.StrokeColor)
                add(ElementActionType.Stroke)
                add(ElementActionType.FlipAll, ElementActionType.FlipHorizontal, ElementActionType.FlipVertical)
            }
            ElementType.video -> {
                add(ElementActionType.ReplaceVideo)
                add(ElementActionType.ViewVideo)
                add(ElementActionType.Crop)
                add(ElementActionType.Autoplay)
                add(ElementActionType.Mute)
                add(ElementActionType.MoveToNext)
                add(ElementActionType.VideoControls)
                add(ElementActionType.Fullscreen)
                add(ElementActionType.Loop)
            }
            ElementType.audio -> add(ElementActionType.ReplaceAudio)
            ElementType.group -> {
                add(ElementActionType.Ungroup)
                add(ElementActionType.ManageLayers)
            }
            ElementType.page -> {
                add(ElementActionType.PageAdd)
                add(ElementActionType.PageDuplicate)
                add(ElementActionType.PageDelete)
                add(ElementActionType.PageResize)
                add(ElementActionType.PageChangeTemplate)
                add(ElementActionType.PageAnimation)
                add(ElementActionType.DisplayTime)
                applicableActions = actions
                return
            }
            else -> {
                applicableActions = actions
                return
            }
        }

        if (type != ElementType.background) {
            add(ElementActionType.Opacity)
            add(ElementActionType.RotateAll, ElementActionType.RotateLeft, ElementActionType.RotateRight, ElementActionType.RotateClear)
            if (type != ElementType.textInsideSticker && parentId == null) {
                add(ElementActionType.Animate)
                add(ElementActionType.Fade)
                add(ElementActionType.AddLink)
                add(ElementActionType.Alignment)
                add(ElementActionType.LayerOrderAll, ElementActionType.BringToFront, ElementActionType.SendToBack, ElementActionType.SendToTop, ElementActionType.SendToBottom)
                add(ElementActionType.Duplicate)
                // Grouping edits every selected element that offers it (the selection's Group).
                add(ElementActionType.Group)
                add(ElementActionType.Lock)
            }
        } else
            add(ElementActionType.Opacity)
        if (type != ElementType.textInsideSticker) add(ElementActionType.Delete)
        applicableActions = actions
    }

    private fun parts(array: JSONArray, partType: ElementType) = (0 until array.length()).map { index ->
        val jo = array.getJSONObject(index)
        EditorElement(jo.optString("id", index.toString()), partType).apply {
            fillColor = jo.optStringOrNull("fillColor")
            strokeColor = jo.optStringOrNull("strokeColor")
            opacity = jo.optDouble("opacity", 1.0).toFloat()
            if (jo.has("strokeOpacity")) strokeOpacity = jo.optDouble("strokeOpacity").toFloat()
        }
    }

    private fun JSONObject.optStringOrNull(key: String) = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    companion object {
        /**
         * The permission of the restrictions that an action needs.
         */
        private fun permissionOf(type: ElementActionType) = when (type) {
            ElementActionType.Delete -> "element_deletion"
            ElementActionType.EditText, ElementActionType.ReplaceText -> "text_change_content"
            ElementActionType.TextFont -> "text_font_family"
            ElementActionType.FontSize -> "text_font_size"
            ElementActionType.Group, ElementActionType.Ungroup -> "element_grouping"
            ElementActionType.Alignment, ElementActionType.LayerOrderAll, ElementActionType.RotateAll -> "element_position"
            else -> "element_" + type.name.lowercase()
        }

        private val thumbnailFolder get() = File(cacheDirectory, "layerThumbnails").apply { mkdirs() }

        /**
         * The cached layer thumbnail of the element with this id.
         */
        @JvmStatic
        fun thumbFileFor(id: String) = File(thumbnailFolder, id.replace(File.separatorChar, '_') + ".png")

        @JvmStatic
        fun thumbnailFiles(): List<File> = thumbnailFolder.listFiles()?.toList() ?: emptyList()

        /**
         * The number and size of the cached layer thumbnails, for the log.
         */
        @JvmStatic
        fun summary() = thumbnailFiles().let { "Layer thumbnails: ${it.size} files, ${it.fold(0L) { sum, f -> sum + f.length() }} bytes" }

        /**
         * Elements of the editor's JSON array, read without restrictions.
         */
        @JvmStatic
        fun fromJsonArray(array: JSONArray): List<EditorElement> =
            (0 until array.length()).map { EditorElement(array.getJSONObject(it), JSONObject(), null, null, false) }
    }
}
