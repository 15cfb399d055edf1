package com.dorderio.app.model

/**
 * A format of a design, as the format lists and template pickers show it.
 */
typealias LayoutFormat = app.model.Format
