package app.model

import com.dorderio.app.model.Size
import org.json.JSONObject
import java.io.File

/**
 * A photo-collage layout of the grid templates. arrangement holds one entry per photo cell; index
 * numbers the grids with the same number of photos, from 1.
 */
class GridArrangement(val arrangement: JSONObject) : SizeHolder {
    var index = 0
    override var size: Size? = null

    /**
     * The grid's SVG for the format, or its PNG preview, in the SVG cache folder. The name holds the
     * number of photos, the index and the format, e.g. "grid_3_2_post.svg".
     */
    fun cacheFile(format: Format, preview: Boolean): File =
        File(Design.getSvgCacheDir(), "grid_${arrangement.length()}_${index}_${format.key}${if (preview) "_preview.png" else ".svg"}")
}
