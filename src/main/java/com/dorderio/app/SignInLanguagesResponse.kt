/*
 * Handles the supported-languages response during sign-in. It hides progress, parses the JSON
 * array into a string set, stores that set in default preferences, then calls back with a language
 * code and a country code. A null body or one that parses to null leads to the sign-in error,
 * unless isOfflineWithToast is true.
 */
package com.dorderio.app

import android.view.View
import app.dialogs.StringSetTypeToken
import app.display.getDefaultPreferences
import app.display.putStringSet
import app.network.NetworkResult
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.core.util.parseJson
import java.util.Locale
import org.json.JSONArray

internal class SignInLanguagesResponse(
    private val signIn: SignIn,
    private val email: String,
    private val callback: (String, String) -> Unit,
    private val languageCode: String,
    private val countryCode: String
) : (NetworkResult<*>) -> Unit {
    override fun invoke(r: NetworkResult<*>) {
        signIn.activity.setProgressVisibility(View.GONE)

        var handled = false

        (r.result as JSONArray?)?.let {
            val json = it.toString()
            val tt = StringSetTypeToken()
            val l = parseJson<Set<String>>(json, tt)

            if (l != null) {
                handled = true

                // These local vars shadow the fields so the fallbacks below can replace what is
                // passed to callback.
                var languageCode = languageCode
                var countryCode = countryCode

                getDefaultPreferences().putStringSet("prefsKeySupportedLanguages", l)

                // Matching ignores case, so "EN_US" in the list counts as supported for "en_us".
                val isSupported = l.any { it.equals(languageCode, true) }

                // Unsupported languages fall back to US English
                if (!isSupported)
                    languageCode = "en_us"

                // An empty country code becomes Locale.US.country, which is "US".
                if (countryCode.isEmpty())
                    countryCode = Locale.US.country

                callback(languageCode, countryCode)
            }
        }

        // The error detail is the response status as text.
        if (!handled && !signIn.activity.isOfflineWithToast)
            signIn.showSignInError("languages_list", r.status.toString(), email)
    }
}
