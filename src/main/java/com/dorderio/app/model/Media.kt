package com.dorderio.app.model

import org.json.JSONObject

/**
 * A photo, video, audio or graphic picked for a design: from the device (an asset or a local
 * file), from the web, the library, Facebook, Instagram or YouTube. Device photos are uploaded
 * before they are used; the others are sent by reference.
 */
class Media(var type: Int = typeEmpty) : MarketplaceItem() {
    var mediaId: String? = null
    var assetId: String? = null
    var assetName: String? = null
    var fileUrl: String? = null
    var svgString: String? = null
    var confirmedExtension: String? = null
    var size = Size(0, 0)
    var orientation = 0
    var flippedHorizontally = false
    var flippedVertically = false
    var isCheckedExif = false
    var isSelected = false
    var backgroundRemoved = false
    var justCreated = false
    var epochDate = 0L
    var progress = 0f
    var platformPhotoId: String? = null
    var platformPhotoSizes: String? = null
    var uploadAsyncResponse: String? = null

    override val thumbSize: Size
        get() = getBestThumbVersion(false, true)?.size ?: size

    override val licenseId: String
        get() = mediaId ?: assetId ?: url.orEmpty()

    /**
     * Photos from the device are uploaded; the others are sent by reference.
     */
    val isUploadable get() = type == typeAsset || type == typeLocalUrl

    /**
     * How a photo that is not uploaded is sent with the design: its source, id, address and
     * sizes.
     */
    fun prepareOnlinePhotoDictionaryForSending(): JSONObject = JSONObject().apply {
        put("type", when (type) {
            typeFacebook -> "FACEBOOK"
            typeInstagram -> "INSTAGRAM"
            typeYouTubeVideo -> "YOUTUBE"
            typeLibrary -> "LIBRARY"
            else -> "ONLINE"
        })
        put("id", mediaId ?: url)
        put("url", url)
        put("thumb", thumbUrl)
        put("date", epochDate.toString())
        put("width", size.width.toDouble())
        put("height", size.height.toDouble())
        platformPhotoSizes?.let { put("sizes", JSONObject(it)) }
        if (!description.isNullOrBlank())
            put("comment", description)
    }

    override fun toString() = "Media(type=$type, mediaId=$mediaId, url=$url, fileUrl=$fileUrl)"

    companion object {
        const val typeEmpty = 0
        const val typeAsset = 1
        const val typeLocalUrl = 2
        const val typeOnlineUrl = 3
        const val typeLibrary = 4
        const val typeFacebook = 5
        const val typeInstagram = 6
        const val typeYouTubeVideo = 7
    }
}
