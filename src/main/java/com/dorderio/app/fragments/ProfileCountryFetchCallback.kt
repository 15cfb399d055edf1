/*
 * Reads the first country_code response header and, while the fragment has an activity, fetches
 * that country to label the title; the result body is ignored.
 */
package com.dorderio.app.fragments

import com.dorderio.app.utilities.fetchCountry
import app.network.NetworkResult
import app.ui2.ScreenHost

internal class ProfileCountryFetchCallback(private val host: ScreenHost) : (NetworkResult<*>, Map<String, List<String>>?) -> Unit {
    override fun invoke(result: NetworkResult<*>, headers: Map<String, List<String>>?) {
        headers?.get("country_code")?.firstOrNull()?.let { countryCode ->
            host.screenFragment.activity?.let { a ->
                fetchCountry(a, countryCode, CountryFetchLabelCallback(host))
            }
        }
    }
}
