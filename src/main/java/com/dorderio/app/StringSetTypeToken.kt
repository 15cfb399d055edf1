/*
 * Gives Gson the Set<String> type, which applyConfig uses for the supported languages.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken

class StringSetTypeToken : TypeToken<Set<String>>()
