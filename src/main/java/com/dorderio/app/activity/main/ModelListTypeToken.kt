/*
 * Gson type token describing PrintOrder for typed deserialization.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder
import com.google.gson.reflect.TypeToken

class ModelListTypeToken : TypeToken<PrintOrder>()
