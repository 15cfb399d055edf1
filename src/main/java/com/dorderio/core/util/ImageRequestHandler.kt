package com.dorderio.core.util

import android.graphics.BitmapFactory
import android.util.Base64
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import okio.source
import java.io.File

/**
 * Lets Picasso load plain file paths, which have no scheme, and data: URIs holding a base64
 * image.
 */
class ImageRequestHandler : RequestHandler() {
    override fun canHandleRequest(data: Request): Boolean {
        val uri = data.uri ?: return false
        return uri.scheme == null || uri.scheme == "data"
    }

    override fun load(request: Request, networkPolicy: Int): Result? {
        val uri = request.uri
        return if (uri.scheme == "data") {
            val encoded = uri.toString().substringAfter("base64,", "")
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { Result(it, Picasso.LoadedFrom.MEMORY) }
        } else
            Result(File(uri.path ?: uri.toString()).source(), Picasso.LoadedFrom.DISK)
    }
}
