package com.dorderio.app.model

/**
 * A format of a design.
 */
typealias FormatItem = app.model.Format
