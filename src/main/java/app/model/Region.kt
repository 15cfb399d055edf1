package app.model

/**
 * A measuring unit of custom formats with its limits: left and top bound the width, right and
 * bottom the height, in that unit.
 */
class Region(
    @JvmField val label: String,
    @JvmField val left: Double,
    @JvmField val top: Double,
    @JvmField val right: Double,
    @JvmField val bottom: Double
)
