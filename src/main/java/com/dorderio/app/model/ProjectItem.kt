package com.dorderio.app.model

/**
 * A design or video project in a projects list.
 */
typealias ProjectItem = app.model.Campaign
