/*
 * Gson type token that lets PrintOrder be read from bundle JSON.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import app.model.PrintOrder

class PullOutPrintImagesOrderToken: TypeToken<PrintOrder>()
