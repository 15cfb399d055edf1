package com.dorderio.app.model

/**
 * The stored state of a PDF import.
 */
typealias PdfImportStatus = app.model.FileUploadEvent
