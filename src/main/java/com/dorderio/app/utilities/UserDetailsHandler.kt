/*
 * After a user-details request returns a result, saves the default unit's lowercase name as the
 * paper measure unit; a null result changes nothing.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import app.display.put
import com.dorderio.app.model.UnitFilter
import com.dorderio.core.util.toLowerCaseName
import app.network.NetworkResult

class UserDetailsHandler(private val userPrefs: SharedPreferences, private val defaultUnit: UnitFilter) : (NetworkResult<*>) -> Unit {

    override fun invoke(response: NetworkResult<*>) {
        if (response.result != null)
            userPrefs.put("paper_measure_unit", defaultUnit.toLowerCaseName())
    }
}
