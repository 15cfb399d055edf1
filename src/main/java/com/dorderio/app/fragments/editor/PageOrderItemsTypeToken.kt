/*
 * Gson type token that carries the Design type for generic deserialization.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import app.model.Design

class PageOrderItemsTypeToken : TypeToken<Design>()
