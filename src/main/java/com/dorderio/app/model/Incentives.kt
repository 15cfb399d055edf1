package com.dorderio.app.model

/**
 * The incentives that the user earns credits with.
 */
typealias Incentives = IncentiveHelper
