/*
 * Supplies the Gson type token that VideoPart.clone uses to parse JSON back into a VideoPart.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

internal class CloneTypeToken : TypeToken<VideoPart>()
