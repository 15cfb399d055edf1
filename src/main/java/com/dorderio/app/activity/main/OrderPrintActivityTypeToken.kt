/*
 * Subclassing Gson's TypeToken captures PrintOrder as the type for Gson deserialization.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

class Act_OrderPrint_TypeToken : com.google.gson.reflect.TypeToken<PrintOrder>()
