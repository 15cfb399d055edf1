package com.dorderio.app.model

/**
 * An action offered for an editor element.
 */
typealias ActionItem = app.model.ElementActionItem
