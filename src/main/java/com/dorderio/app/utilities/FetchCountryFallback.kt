/*
 * Builds a fallback Country from the given code when no fetched value is used, passing it to the
 * callback; the Context is ignored.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Country
import com.dorderio.core.util.toUpperCaseUs
import java.util.Locale

class FetchCountryFallback(private val callback: (Country?) -> Unit, private val code: String) : (Context) -> Unit {

    override fun invoke(it: Context) {
        callback(
                Country(
                        code.toUpperCaseUs(),
                        if (code != "AP") Locale("", code.toUpperCaseUs()).displayCountry else "Asia/Pacific Region"
                )
        )
    }
}
