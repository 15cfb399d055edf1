/*
 * Handles a chosen country by putting its name into the type array and rebuilding the country
 * spinner's adapter from that array.
 */
package com.dorderio.app.utilities

import android.widget.ArrayAdapter
import com.dorderio.app.model.Country
import com.dorderio.invitations.R

internal class CountryChosenCallback(
    private val claimCountryTypes: Array<String>,
    private val maoniHandler: MaoniHandler
) : (Country) -> Unit {
    override fun invoke(country: Country) {
        // Changes the passed array in place, so the caller sees the new name; the array needs at
        // least two entries.
        claimCountryTypes[1] = country.name

        // Skips the adapter rebuild if the spinner is null or the context reference is null or
        // cleared.
        maoniHandler.countrySpinner?.let { spinnerCountry ->
            maoniHandler.contextRef?.get()?.let { context ->
                spinnerCountry.adapter = ArrayAdapter(context, R.layout.item_spinner, claimCountryTypes).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }
            }
        }
    }
}
