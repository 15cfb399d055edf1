package com.dorderio.app.model

/**
 * A folder of projects.
 */
typealias FolderHelper = app.model.NavigationItem
