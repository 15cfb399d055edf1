package com.dorderio.app.model

/**
 * Gson type token of a stored import state.
 */
typealias ImportStatusType = com.dorderio.app.network.PdfConvertService.ImportStatusTypeToken
