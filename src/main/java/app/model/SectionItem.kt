package app.model

import androidx.annotation.StringRes
import com.dorderio.app.model.Size

/**
 * A standard paper or screen size: its format key, name, description, size and unit. selected
 * sizes are offered when a custom format is made.
 */
class SectionItem(
    val key: String,
    val name: String,
    @StringRes val description: Int,
    @JvmField val size: Size,
    @JvmField val unit: String,
    @JvmField val selected: Boolean,
    val stringId: String?
) {
    /** The format key. */
    val id get() = key

    /** The id of the size's own string, when the server gives one. */
    val customId get() = stringId
}
