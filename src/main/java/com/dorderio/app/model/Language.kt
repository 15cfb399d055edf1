/*
 * Reads the bundled languages.json asset into Language objects, optionally filtered to the stored
 * supported codes and sorted by the configured order. Any failure is logged, reported through
 * onError and yields null, while a null context yields null without calling onError.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.core.util.fromJson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import app.core.logError
import app.core.readText
import app.callbacks2.AppConfig
import app.display.defaultPrefs

class Language {
    @SerializedName("code")
    var code = ""
        private set

    @SerializedName("name")
    var name = ""
        private set

    @SerializedName("nativeName")
    var nativeName = ""
        private set

    @SerializedName("extraNames")
    var extraNames = emptyList<String>()
        private set

    companion object {
        fun load(c: Context?, sort: Boolean, supportedOnly: Boolean, onError: (() -> Unit)?) = getAll(c, sort, supportedOnly, onError)

        fun getAll(c: Context?, sort: Boolean, supportedOnly: Boolean, onError: (() -> Unit)?): List<Language>? = try {
            c?.assets?.open("languages.json")?.readText()?.let {
                fromJson(it, object : TypeToken<MutableList<Language>>() {})!!.also { r ->
                    if (supportedOnly) {
                        val supportedLanguages = defaultPrefs().getStringSet("prefsKeySupportedLanguages", AppConfig.defaultSupportedLanguages)!!
                        // Keep only the languages the app supports
                        r.removeAll {
                            // Codes are matched whole against the stored set, which falls back to
                            // AppConfig.defaultSupportedLanguages.
                            it.code !in supportedLanguages
                        }
                    }
                    if (sort && r.size > 1)
                        // Only the first two characters of each code are compared, and codes
                        // absent from AppConfig.languageOrder get index -1 and so sort first.
                        r.sortWith { m1, m2 ->
                            compareValues(AppConfig.languageOrder.indexOf(m1.code.substring(0..1)), AppConfig.languageOrder.indexOf(m2.code.substring(0..1)))
                        }
                }
            }
        } catch (t: Throwable) {
            // Also reached when a code is shorter than two characters or when fromJson returns
            // null and the !! throws.
            logError(t)
            onError?.invoke()
            null
        }
    }

}
