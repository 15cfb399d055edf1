package com.dorderio.app.model

/**
 * The stored state of a PDF import.
 */
typealias ImportStatus = app.model.FileUploadEvent
