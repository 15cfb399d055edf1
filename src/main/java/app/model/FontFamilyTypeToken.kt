/*
 * Captures the FontFamily type for the JSON deserialization in clone.
 */
package app.model

import com.google.gson.reflect.TypeToken

class FontFamilyTypeToken : TypeToken<FontFamily>()
