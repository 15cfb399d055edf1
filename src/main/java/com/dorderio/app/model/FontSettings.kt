package com.dorderio.app.model

/**
 * A font family in one style.
 */
typealias FontSettings = app.model.FontVariant
