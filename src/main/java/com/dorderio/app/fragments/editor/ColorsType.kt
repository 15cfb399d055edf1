package com.dorderio.app.fragments.editor

import android.graphics.Color

/** Where a colour offered by the colour pickers comes from. */
enum class ColorsType {
    RECENT,
    DEFAULT,
    USER_ASSETS,
    COMPANY_ASSETS,
    DESIGN,
    EXTRACTED,
    OPTIONS,
    NONE,
    CUSTOM;

    companion object {
        /** The standard colours offered after the user's own. */
        @JvmStatic
        val defaultColors: List<Int> = listOf(
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE,
            0xFFF44336.toInt(), 0xFFFF9800.toInt(), 0xFFFFEB3B.toInt(), 0xFF4CAF50.toInt(),
            0xFF009688.toInt(), 0xFF2196F3.toInt(), 0xFF3F51B5.toInt(), 0xFF9C27B0.toInt(), 0xFFE91E63.toInt()
        )
    }
}
