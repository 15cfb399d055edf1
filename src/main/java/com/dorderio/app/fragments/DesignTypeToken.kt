package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import app.model.Design

/**
 * Gson type token for a single Design rather than a list.
 */
class DesignTypeToken : TypeToken<Design>()
