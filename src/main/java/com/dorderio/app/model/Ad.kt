package com.dorderio.app.model

/**
 * An ad for one of the maker's apps, shown among the projects.
 */
typealias Ad = app.model.AppInfo
