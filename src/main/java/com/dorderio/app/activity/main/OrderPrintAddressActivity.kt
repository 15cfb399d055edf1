package com.dorderio.app.activity.main

import app.menu.SuggestionAdapter
import android.content.Context
import android.content.res.AssetManager
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.currentLocale
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.systemLocale
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.AutoCompleteEditText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import locale.getIntentCountry
import app.model.AddressSuggestion
import app.model.ModelListTypeToken
import app.model.PrintOrder
import app.network.NetworkResult
import org.json.JSONObject
import resource.getString
import util.logError
import util.logThrowable
import util.readStream
import views.setRightPadding
import java.net.URLEncoder
import java.util.Locale

class OrderPrintAddressActivity {
    class ResultListTypeToken : TypeToken<PrintOrder>()
    class ResultTypeToken : TypeToken<PrintOrder>()

    class PhoneNumberFormatter(
        private val invalidCharacterRegex: Regex,
        private val spaceReductionRegex: Regex
    ) : (String) -> String {
        override fun invoke(s: String): String {
            var formatted = when (s) {
                "+" -> ""
                else -> kotlin.text.a_2.U(spaceReductionRegex.b(invalidCharacterRegex.b(s, " "), " "), " ")
            }

            // Shorten the number until it holds no more than 15 digits
            while (formatted.count { it.isDigit() } > 15) {
                formatted = l3.j_2.A0(formatted, 1)
            }

            // A non-empty result always starts with "+". A lone "+" becomes an empty string, so a
            // bare "+" is never returned.
            return if (formatted.isNotEmpty()) "+$formatted" else formatted
        }
    }

    class AutocompleteStarter(
        private val query: String,
        private val activity: OrderPrintAddressActivity
    ) : () -> Unit {
        override fun invoke() {
            // This runs after a delay, so it starts only if the field still holds the same query.
            if (query == activity.findViewById<AutoCompleteEditText>(R.id.etAddress).trimmedText) {
                activity.findViewById<View>(R.id.progressAutocomplete).setVisibilityOverridable(View.VISIBLE)

                // Leave room for the progress indicator at the end of the address field
                val etAddress: AutoCompleteTextView = activity.findViewById<AutoCompleteEditText>(R.id.etAddress)
                // The end padding is the progress view's width plus its end margin.
                etAddress.setPaddingRelative(
                    activity.findViewById<AutoCompleteEditText>(R.id.etAddress).paddingStart,
                    activity.findViewById<AutoCompleteEditText>(R.id.etAddress).paddingTop,
                    activity.findViewById<View>(R.id.progressAutocomplete).width +
                            ((activity.findViewById<View>(R.id.progressAutocomplete).layoutParams
                                    as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0),
                    activity.findViewById<AutoCompleteEditText>(R.id.etAddress).paddingBottom
                )

                activity.doAsyncLogged(AutocompleteRequest(query, activity))
            }
        }
    }

    class AutocompleteRequest(
        private val query: String,
        private val activity: OrderPrintAddressActivity
    ) : (k7.b_2<OrderPrintAddressActivity>) -> Unit {
        override fun invoke(bgContext: k7.b_2<OrderPrintAddressActivity>) {
            val endpoint = StringBuilder("suggest.json?apiKey=YOUR_HERE_API_KEY&query=")
            endpoint.append(URLEncoder.encode(query, "utf-8"))

            // Business orders bias results toward a point with "prox". Other orders restrict
            // results with "country", which takes the ISO 3166 alpha-3 code (for example "US"
            // becomes "USA").
            if (activity.isBusinessOrder) {
                // The location is worked out once and kept on the activity, so later queries skip
                // the asset lookup.
                if (activity.location == null) { // getCenterOfCountry
                    val countryCode = getIntentCountry(activity) ?: systemLocale.country
                    // The context is held weakly; if the activity is gone, no countries load and
                    // the fixed fallback below is used.
                    val context: Context? = bgContext.a.get()
                    val countries: List<Country>? = if (context != null) {
                        try {
                            val assets: AssetManager? = context.assets
                            assets?.open("country_center_locations.json")?.readStream()
                                ?.fromJsonSafe(ModelListTypeToken())
                        } catch (e: Throwable) {
                            logError(e)
                            null
                        }
                    } else {
                        null
                    }

                    activity.location = countries?.find { it.code == countryCode }?.let {
                        LatLng(it.lat, it.lon)
                    }

                    // A missing asset, a parse failure or an unknown country code all end here, so
                    // "prox" always gets a value.
                    if (activity.location == null) {
                        logError(Exception("Unable to get center of country $countryCode"))
                        activity.location = LatLng(37.09024, -95.712891)
                    }
                }

                endpoint.append("&prox=${activity.location!!.latitude},${activity.location!!.longitude}")
            } else {
                endpoint.append("&country=")
                // Non-business orders must already have a country code; otherwise this throws
                // before any request is sent.
                endpoint.append(Locale("", activity.printOrder.countryCode!!).isO3Country)
            }

            endpoint.append("&language=").append(currentLocale.language)

            // The request is only sent while the activity is still alive.
            bgContext.a.get()?.let {
                FirestarterK(
                    it,
                    endpoint.toString(),
                    url = "https://autocomplete.geocoder.ls.hereapi.com/6.2/",
                    external = true,
                    success = AutocompleteResponseHandler(query, activity, bgContext)
                )
            }
        }
    }

    class AutocompleteResponseHandler(
        private val query: String,
        private val activity: OrderPrintAddressActivity,
        private val bgContext: k7.b_2<OrderPrintAddressActivity>
    ) : (NetworkResult<JSONObject>) -> Unit {
        override fun invoke(response: NetworkResult<JSONObject>) {
            // Ignore responses for queries that are no longer in the address field
            if (query == activity.findViewById<AutoCompleteEditText>(R.id.etAddress).trimmedText) {
                activity.findViewById<View>(R.id.progressAutocomplete).setVisibilityOverridable(View.GONE)
                // This resets the end padding that was widened for the progress indicator when the
                // request started.
                activity.findViewById<AutoCompleteEditText>(R.id.etAddress)
                    .setRightPadding(activity.findViewById<AutoCompleteEditText>(R.id.etAddress).paddingStart)

                val json = response.result

                val suggestionsJa = json?.optJSONArray("suggestions")

                val weakActivity = bgContext.a.get()

                // A 4xx status means the lookup itself failed, not just this query. The user is
                // moved to manual entry, and the typed query is kept in the first address line.
                if (response.status in 400..499) {
                    logError(Exception("Here API autocomplete ${response.status}"))
                    activity.findViewById<TextInputEditText>(R.id.etAddressLine1).setText(query)
                    activity.showManualAddressEntry("autocomplete_${response.status}", true)
                    activity.findViewById<TextInputEditText>(R.id.etAddressLine1).requestFocus()
                } else if (suggestionsJa == null) {
                    weakActivity.showRequestError()
                } else if (weakActivity != null) {
                    try {
                        val suggestions = ArrayList<AddressSuggestion>()
                        suggestionsJa.mapJsonArrayTo(suggestions, addressParser)
                        weakActivity.autocompleteSuggestions = suggestions

                        // The key combines order type, language and query. For example, a business
                        // order in English searching "10 Main" gives "true-en_10 Main".
                        Cache.fontsByKey.put(
                            activity.isBusinessOrder.toString() +
                                    "-${currentLocale.language}_$query",
                            weakActivity.autocompleteSuggestions!!
                        )

                        weakActivity.findViewById<AutoCompleteEditText>(R.id.etAddress).setAdapter(
                            SuggestionAdapter(weakActivity, query, weakActivity.autocompleteSuggestions!!, false)
                        )
                        weakActivity.findViewById<AutoCompleteEditText>(R.id.etAddress).showDropDown()
                    } catch (e: Throwable) {
                        logThrowable(6, e)
                    }
                }
            }
        }
    }

    class StateSelectionHandler(
        private val stateEntries: List<Map.Entry<String, String>>,
        private val text: EditText,
        private val activity: OrderPrintAddressActivity,
    ) : (Int) -> Unit {
        override fun invoke(index: Int) {
            val (key, value) = stateEntries[index]

            // The tag holds the chosen state's key and marks the text as picked from the list, not
            // typed.
            text.tag = key

            // The watcher is detached while the text is set in code, so it does not react to this
            // change.
            activity.stateTextWatcher?.let { watcher ->
                text.removeTextChangedListener(watcher)
                text.setText(R.string.s1_s2_in_brackets.getString(value, key))
                text.addTextChangedListener(watcher)
            }
        }
    }

    class CharacterLimitWatcher(
        private val layout: TextInputLayout?,
        private val text: EditText,
        private val limit: Int,
    ) : (CharSequence, Int, Int, Int) -> Unit {
        override fun invoke(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int,
        ): Unit = s.run {
            // The counter applies only to free-typed text. Once a state is picked (tag set), the
            // limit is dropped.
            layout?.counterMaxLength = when {
                text.tag == null -> limit
                else -> 0
            }
            // For example, with a limit of 30, the counter appears only at 30 or more characters
            // with no tag.
            layout?.isCounterEnabled = length >= limit && text.tag == null
        }
    }

    private object addressParser : (JSONObject) -> AddressSuggestion? {
        override fun invoke(joSuggestion: JSONObject): AddressSuggestion? =
            try {
                val jo = joSuggestion.optJSONObject("address")

                // "locationId" and "label" are required: if either is missing, getString throws
                // and the suggestion becomes null. All address parts are optional.
                AddressSuggestion(
                    joSuggestion.getString("locationId"),
                    joSuggestion.getString("label"),
                    jo?.optStringOrNull("country"),
                    jo?.optStringOrNull("state"),
                    jo?.optStringOrNull("county"),
                    jo?.optStringOrNull("postalCode"),
                    jo?.optStringOrNull("city"),
                    jo?.optStringOrNull("district"),
                    jo?.optStringOrNull("street")
                )
            } catch (e: Throwable) {
                logError(Exception("Unable to parse address $joSuggestion", e))
                null
            }
    }
}
