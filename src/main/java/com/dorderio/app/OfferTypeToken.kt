/*
 * Gives Gson the PdfImportStatus type for parsing the stored PDF import status.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken

import com.dorderio.app.model.PdfImportStatus

class OfferTypeToken : TypeToken<PdfImportStatus>()
