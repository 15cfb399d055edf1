package com.dorderio.app.model

/**
 * An item that may need a licence before use.
 */
typealias Licenseable = MarketplaceItem
