package com.dorderio.app.utilities

import android.content.SharedPreferences
import app.core.Prefs
import app.network.NetworkResult
import com.dorderio.app.model.UnitFilter
import com.dorderio.core.util.toLowerCaseName

/** After the default unit was pushed to the user's membership, keeps it as the member's unit. */
internal class MembershipUpdateCallback(private val userPrefs: SharedPreferences, private val unit: UnitFilter?) : (NetworkResult<Any>) -> Unit {
    override fun invoke(result: NetworkResult<Any>) {
        if (result.success && unit != null)
            Prefs.putString(userPrefs, "paper_measure_unit", unit.toLowerCaseName())
    }
}
