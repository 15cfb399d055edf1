/*
 * Shows a fetched country's name in the host's title view, if that view exists.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Country
import app.ui2.ScreenHost

internal class ProfileCountryLabelCallback(private val host: ScreenHost) : (Country) -> Unit {
    override fun invoke(country: Country) {
        host.titleView?.text = country.name
    }
}
