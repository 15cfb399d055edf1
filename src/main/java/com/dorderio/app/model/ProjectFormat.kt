package com.dorderio.app.model

/**
 * The format that a design was made in.
 */
typealias ProjectFormat = app.model.Format
