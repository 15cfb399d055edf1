/*
 * Gson TypeToken describing TemplateData, for reading JSON into it.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.TemplateData

class TemplateTypeToken : TypeToken<TemplateData>()
