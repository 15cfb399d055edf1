package com.dorderio.app.model

/**
 * A standard size that a custom format can start from.
 */
typealias FormatSize = app.model.SectionItem
