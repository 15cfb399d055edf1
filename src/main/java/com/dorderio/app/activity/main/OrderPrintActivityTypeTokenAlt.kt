/*
 * A second Gson TypeToken subclass for PrintOrder, shaped the same as Act_OrderPrint_TypeToken.
 */
package com.dorderio.app.activity.main

import app.model.PrintOrder

class OrderPrintActivityTypeTokenAlt : com.google.gson.reflect.TypeToken<PrintOrder>()
