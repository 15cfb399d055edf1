package com.dorderio.app.utilities

import android.view.View
import android.widget.ImageView
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpPicture
import java.io.File

/** An SVG to parse: a file or the text of one. */
class SvgSource(val sharp: Sharp) {
    constructor(file: File) : this(Sharp.loadFile(file))

    constructor(svg: String) : this(Sharp.loadString(svg))
}

/** The text of an SVG. */
class SvgString(val svg: String) {
    fun parseSvg(): SharpPicture? = parseSvg(SvgSource(svg))
}

/** Parses the SVG; null when it can't be read or parsed. */
@JvmName("parseSharp")
fun Sharp.parseSvg(): SharpPicture? = parseSvg(SvgSource(this))

/** The picture of this SVG text (null when it can't be parsed), and the text to store. */
fun String.parseSvg(@Suppress("UNUSED_PARAMETER") options: Any?): Pair<SharpPicture?, String> = parseSvgOrNull(SvgSource(this)) to this

/** Like [parseSvg], without noting the failure. */
fun parseSvgOrNull(source: SvgSource): SharpPicture? = try {
    source.sharp.sharpPicture
} catch (t: Throwable) {
    null
}

object SvgViews {
    /** Pictures are drawn in software, as the GPU can't draw every SVG picture. */
    fun prepare(view: ImageView) = view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
}
