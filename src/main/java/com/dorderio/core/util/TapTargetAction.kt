package com.dorderio.core.util

/** What the user did with a tap target (a feature highlight). */
enum class TapTargetAction {
    CLICK,
    OUTER_CIRCLE_CLICK,
    CANCEL,
    DISMISS
}
