package com.dorderio.app.model

/**
 * The state of a file job that reached its end.
 */
typealias FileResult = app.model.FileUploadEvent
