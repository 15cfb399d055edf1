package app.model

import com.dorderio.app.model.Size

/**
 * An item of the template lists whose display size is worked out once its image is known.
 */
interface SizeHolder {
    var size: Size?
}
