/*
 * Turns a country JSON object into a Country, as a function object suited to mapping lists. The
 * object's first key is the code and that key's value is the fallback name. "O1" can be dropped,
 * and an optional "suffix_code" adds a second region whose word order depends on Chinese locales.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.getSystemLocale
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.invitations.R
import org.json.JSONObject
import app.display.getString
import app.display.getStringWithArgs
import java.util.Locale

class CountryNameMapper(val removeOtherCountryOption: Boolean, val countries: List<Country>) : (JSONObject) -> Country? {
    override fun invoke(jo: JSONObject): Country? {
        // An object with no keys makes names() return null, so the !! throws.
        val country = jo.names()!!.getString(0)

        return if (removeOtherCountryOption && country == "O1") {
            null
        } else {
            val countryName = when (country) {
                "O1" -> getString(R.string.other)
                "AP" -> "Asia/Pacific Region"
                else -> Locale("", country.upperCaseLocaleIndependent).displayCountry
            }.let { if (it == country) jo.getString(country) else it }
            val scriptCode = jo.optStringOrNull("suffix_code")
            val scriptName = scriptCode?.let {
                val sn = when (scriptCode) {
                    "AP" -> "Asia/Pacific Region"
                    else -> Locale("", scriptCode.upperCaseLocaleIndependent).displayCountry
                }.let { name ->
                    if (name == scriptCode) countries.firstOrNull { it.code == scriptCode }?.name ?: name
                    else name
                }
                val displayLocale = getSystemLocale()
                val defaultLocale = Locale.getDefault()
                val chinese = displayLocale.language == Locale.CHINESE.language || defaultLocale.language == Locale.CHINESE.language
                // && binds before ||, so the last case means Chinese language with neither locale
                // set to China. In that case the region name follows the country name, while
                // Chinese in China puts it first.
                if (scriptCode == "CN" && (displayLocale == Locale.TRADITIONAL_CHINESE || defaultLocale == Locale.TRADITIONAL_CHINESE || chinese && displayLocale.country != Locale.CHINA.country && defaultLocale.country != Locale.CHINA.country))
                    "$countryName $sn" // 中国（繁体）
                else if (scriptCode == "CN" && chinese)
                    "$sn $countryName" // 中国
                else
                    "$countryName ${getStringWithArgs(R.string.syntax_enumeration, sn)}"
            }

            Country(country, scriptName ?: countryName)
        }
    }
}
