/*
 * Lists every UnitFilter value in an options dialog and applies the one the user taps. A
 * logged-out user's choice is applied locally at once. For a logged-in user, fresh user details
 * are fetched, the unit is written into that JSON, and the JSON is PUT to the membership endpoint;
 * the choice is applied locally only once the PUT returns a result. A progress indicator shown on
 * the tap is dismissed on each branch before the choice is applied or an error is shown.
 */
package com.dorderio.app.widget

import android.content.SharedPreferences
import android.view.View
import app.callbacks2.Analytics
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isNonDefaultCompany
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import app.dialogs.Hosts as ServerUrls
import app.core.toolbarActivity
import app.display.getStringWithArgs
import app.display.putString2
import app.display.string
import org.json.JSONObject

class UnitFilterPicker : OptionsDialogFragment<UnitFilter>() {

    override val screenName = "Unit Filter Picker"

    /**
     * Fills the two-argument resource with the paper-size and measurement-unit strings.
     */
    override val titleText get() = getStringWithArgs(R.string.s1_s2_in_brackets, string(R.string.paper_size), string(R.string.measurement_unit))

    /**
     * Rebuilt from the enum on each read, so the options follow the enum's declaration order.
     */
    override val itemsCopy get() = UnitFilter.values().toList()

    @Suppress("BooleanLiteralArgument")
    override fun onItemClick(view: View, position: Int) {
        toolbarActivity?.showProgress(R.string.processing)

        // Captured up front and reused unchanged by the asynchronous callbacks below.
        val filter = items[position]
        val prefs = userPrefs
        // This lower-case name is the form used for analytics here, in the server JSON and in
        // preferences.
        val unit = filter.toLowerCaseName()

        Analytics.logEvent("Changed unit filter", mapOf("paper_measure_unit" to unit))

        if (!isLoggedIn()) {
            toolbarActivity?.dismissProgress2()
            applyFilter(filter, prefs)
        } else
            activity?.fetchUserDetails(
                forceRefresh = true,
                onFailure = { toolbarActivity?.dismissProgress2(); showRequestError() }
            ) { r, j ->
                val me = r.result as? JSONObject
                me?.put("paper_measure_unit", filter.toLowerCaseName())
                // optInt gives 0 when "id" is absent or not numeric, so 0 is treated as no usable
                // member id.
                val memberId = me?.optInt("id") ?: 0

                if (me != null && memberId != 0) {
                    // The whole refreshed member JSON is sent back, with only the unit key
                    // replaced.
                    FirestarterK<Any>(activity, "brand/companies/%1\$s/memberships/%2\$s".format(if (isNonDefaultCompany) activeCompanyId else 1, memberId), jsonToRequestBody(me) /* Update */,
                        ServerUrls.baseUrl(), method = MethodType.PUT) {
                        toolbarActivity?.dismissProgress2()
                        // Only a non-null result counts as success; otherwise the cached filter
                        // and preferences stay as they were.
                        if (it.result != null)
                            applyFilter(filter, prefs)
                        else
                            showRequestError()
                    }
                } else {
                    toolbarActivity?.dismissProgress2()

                    // The dialog's action opens the feedback form with the reason and the raw
                    // fetch result: a JSONObject is attached as is, anything else as its string or
                    // null.
                    activity?.showContactErrorDialog("missing_member_id") {
                        activity?.showFeedbackFormAppendingData(append = { args ->
                            args.put("reason", "missing_member_id")
                            val httpResult = r.result
                            if (httpResult is JSONObject) args.put("http_result", httpResult)
                            else args.put("http_result", httpResult?.toString())
                        })
                    }
                }
            }
    }

    /**
     * Updates the in-memory cache and preferences before posting the events, then closes the
     * dialog; only the first event carries the filter.
     */
    fun applyFilter(filter: UnitFilter, prefs: SharedPreferences) {
        Cache.unitFilter = filter
        prefs.putString2("paper_measure_unit", filter.toLowerCaseName())
        Event("cmdUnitFilterSelected", filter).post(0L)
        Event("cmdNotifyFormatsChanged").post(0L)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
