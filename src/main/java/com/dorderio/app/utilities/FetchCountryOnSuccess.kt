/*
 * Passes a previously fetched Country, possibly null, to the callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Country

class FetchCountryOnSuccess(private val callback: (Country?) -> Unit, private val thisRun: Country?) : (Context) -> Unit {

    override fun invoke(it: Context) {
        callback(thisRun)
    }
}
