package com.dorderio.app.model

/**
 * An app ad that the ad lists show.
 */
typealias Template = app.model.AppInfo
