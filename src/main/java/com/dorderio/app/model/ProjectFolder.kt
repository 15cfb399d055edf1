package com.dorderio.app.model

/**
 * A folder of projects.
 */
typealias ProjectFolder = app.model.NavigationItem
