// Replacement for the Sharp library (com.pixplicity.sharp), not the library itself: the members
// that this app calls, written from its callers. Parsing and drawing are handed on to AndroidSVG
// (com.caverock:androidsvg).
package com.pixplicity.sharp

import com.caverock.androidsvg.SVG
import java.io.File
import java.io.InputStream

/** An SVG source; [sharpPicture] parses it and draws it into a picture. */
class Sharp private constructor(private val open: () -> InputStream) {
    /** The SVG drawn at its document size; throws when the SVG can't be read or parsed. */
    val sharpPicture: SharpPicture
        get() = open().use { SharpPicture(SVG.getFromInputStream(it).renderToPicture()) }

    companion object {
        const val TAG = "Sharp"

        @JvmStatic
        fun loadFile(file: File) = Sharp { file.inputStream() }

        @JvmStatic
        fun loadString(svg: String) = Sharp { svg.byteInputStream() }
    }
}
