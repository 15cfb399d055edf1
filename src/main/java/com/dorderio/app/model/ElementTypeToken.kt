/*
 * Gson TypeToken subclass that hands Gson the ThumbState type.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import app.model.ThumbState

class ElementTypeToken : TypeToken<ThumbState>()
