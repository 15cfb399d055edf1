package com.dorderio.app.model

/**
 * A width and height in pixels or in a format's unit. Stored as JSON {"width", "height"}.
 */
data class Size(var width: Float, var height: Float) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
    constructor(width: Double, height: Double) : this(width.toFloat(), height.toFloat())
}
