/*
 * Collects the company's employee-count range during onboarding setup and saves it to the user's
 * details. onCreate reads the user type from cached details, and onActivityCreated reports an
 * error and leaves if it is missing. onCreateView builds the description from the cached industry
 * aliases on a background thread, labels the range buttons from BusinessEmployees, and preselects
 * any saved size. onSubmit sends the chosen size and theme name, then on success refreshes credit
 * and actions and finishes the activity.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.fetchAvailableActions
import com.dorderio.app.utilities.fetchCreditNoCallback
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.loadBusinessCategories
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.invitations.R
import app.display.ResourceHelper
import app.display.getString
import app.core.fromHtmlCompat
import app.core.logError
import app.core.logMessage
import app.core.removeFragmentById
import app.core.stackTraceString
import kotlinx.android.synthetic.main.fragment_setup_employees.*
import com.dorderio.core.util.singleEntryMap
import app.onboarding.EmployeesToggleListener
import app.onboarding.SetupScreenBase
import org.jetbrains.anko.uiThread
import app.callbacks2.Analytics

class SetupScreenEmployees : SetupScreenBase() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Set in onCreate. While null, onCreateView returns early and onActivityCreated shows the
     * error dialog.
     */
    var userType: UserType? = null

    override val screen: Screen = Screen.SETUP_EMPLOYEES

    override val layoutId: Int
        get() = R.layout.fragment_setup_employees

    override fun onCreateView(savedInstanceState: Bundle?) {
        if (userType == null)
            return

        // Runs only when the cached details hold "company_industry". Progress stays visible until
        // one of the uiThread blocks below hides it or navigates away.
        Cache.userDetails?.get("company_industry")?.let { aliases ->
            setProgressVisibility(View.VISIBLE)

            doAsyncLogged {
                // Runs off the main thread, and the activity is reached through weakRef.
                // Categories are loaded first so that Cache.filteredEntries can be searched for
                // each alias.
                weakRef.get()?.activity?.loadBusinessCategories()

                // Resolves the chosen industry aliases to highlighted category titles
                val html = StringBuilder().apply {
                    // Aliases with no matching entry are skipped. Each title is HTML-encoded and
                    // wrapped in the accent colour. The first title is appended bare and later
                    // ones through the enumeration string, so two matches give the first title
                    // followed by the formatted second.
                    aliases.forEach { alias ->
                        val title = Cache.filteredEntries.find { it.alias == alias }?.title
                        if (title != null) {
                            val coloredTitle = "<font color='${ResourceHelper.toHexString(ResourceHelper.getFragmentAccentColor(this@SetupScreenEmployees))}'>${TextUtils.htmlEncode(title)}</font>"
                            append(if (isNotEmpty()) ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, coloredTitle) else coloredTitle)
                        }
                    }
                }

                // An empty result means no alias matched a category, and that is treated as an
                // error.
                if (html.isNotEmpty()) uiThread {
                    it.tvDescription?.text = userType?.let { userType ->
                        buildString {
                            append(ResourceHelper.getStringWithArgs(R.string.i_want_to_create_content_for_s, userType.toColoredHtml(activity)))
                            append('\n')

                            append(ResourceHelper.getStringWithArgs(
                                if (userType == UserType.NONPROFIT) R.string.our_main_area_of_expertise_is_s_and_our_organization_has
                                else R.string.our_main_business_is_s_and_the_company_has,
                                html
                            ))
                        }.fromHtmlCompat()
                    }

                    it.setProgressVisibility(View.GONE)
                }
                else uiThread {
                    // The error message is the stored details string from prefs. It is logged and
                    // shown in the contact dialog.
                    IllegalStateException(getPrefs().getString("prefsKeyDetails")).let {
                        logError(it)
                        activity?.showContactErrorDialog(throwable = it)
                    }

                    // Goes back when removal is allowed and the back stack has an entry; otherwise
                    // it opens the business setup screen.
                    if (removeFragmentById && parentFragmentManager.backStackEntryCount > 0)
                        parentFragmentManager.popBackStack()
                    else
                        showScreen(Screen.SETUP_BUSINESS)
                }
            }
        }

        // Only ranges (min != max) are relabelled, and single-value entries keep their layout
        // text. Button ids follow a naming pattern: min 2 and max 10 gives "rb2to10", and an
        // open-ended max gives "rb{min}plus". Each range therefore needs a matching view id.
        BusinessEmployees.values().forEach { employees ->
            if (employees.minAmount != employees.maxAmount) {
                if (employees.maxAmount < Int.MAX_VALUE) {
                    val resourceId = ResourceHelper.getIdentifier("rb${employees.minAmount}to${employees.maxAmount}", "id")
                    val rb = view?.findViewById<View>(resourceId) as TextView
                    rb.text = ResourceHelper.getQuantityStringWithArgs(R.plurals.p_d2_to_d1_employees, employees.maxAmount, employees.minAmount)
                } else {
                    val resourceId = ResourceHelper.getIdentifier("rb${employees.minAmount}plus", "id")
                    val rb = view?.findViewById<View>(resourceId) as TextView
                    rb.text = ResourceHelper.getQuantityStringWithArgs(R.plurals.p_plus_employees, employees.minAmount)
                }
            }
        }

        rgEmployees.addOnButtonCheckedListener(EmployeesToggleListener(this@SetupScreenEmployees))
        // Next is enabled only if a button is already checked.
        postNextEnabled(rgEmployees.checkedButtonIds.isNotEmpty())

        try {
            // Rebuilds the enum name by uppercasing the saved value and prefixing "N". An unknown
            // name makes valueOf throw, and the catch below logs it at level 2 and leaves nothing
            // checked.
            Cache.userDetails?.get("company_size")?.firstOrNull()?.let {
                BusinessEmployees.valueOf("N${it.toUpperCaseUs()}")?.let { employees ->
                    rgEmployees.check(
                        if (employees.minAmount == employees.maxAmount)
                            ResourceHelper.getIdentifier("rb${employees.minAmount}", "id")
                        else if (employees.maxAmount < Int.MAX_VALUE)
                            ResourceHelper.getIdentifier("rb${employees.minAmount}to${employees.maxAmount}", "id")
                        else
                            ResourceHelper.getIdentifier("rb${employees.minAmount}plus", "id")
                    )
                }
            }
        } catch (t: Throwable) {
            logMessage(2, stackTraceString(t))
        }
    }

    override fun onSubmit() {
        // Ignores submits while a request is still in progress.
        if (!isProgressHidden)
            return

        val employeesTg = rgEmployees ?: return

        setProgressVisibility(View.VISIBLE)

        // Maps the checked button to an enum by its index among the group's children. The button
        // order in the layout must therefore match the declaration order of BusinessEmployees.
        val employees = BusinessEmployees.values()[employeesTg.indexOfChild(employeesTg.findViewById<View>(employeesTg.checkedButtonId))]

        // company_size is the lowercased enum name without its first character, the inverse of the
        // "N" prefix added when restoring. onResult hides progress and returns true. onSuccess
        // logs the value, refreshes credit and actions, and finishes the activity.
        activity?.updateUserDetails(
            "default_ui" to getThemeName(AppCompatDelegate.getDefaultNightMode()),
            "company_size" to employees.toLowerCaseName().substring(1),
            onResult = {
                setProgressVisibility(View.GONE)
                true
            },
            onSuccess = {
                Analytics.logEvent("company_size", singleEntryMap("value", employees.toLowerCaseName().substring(1)))
                activity?.fetchCreditNoCallback()
                activity?.fetchAvailableActions()
                activity?.finish()
            }
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing or unrecognised user type sends the user back, or to the user type screen,
        // after reporting the error.
        if (userType == null) {
            IllegalStateException(getPrefs().getString("prefsKeyDetails")).let {
                logError(it)
                activity?.showContactErrorDialog(throwable = it)
            }
            if (removeFragmentById && parentFragmentManager.backStackEntryCount > 0)
                parentFragmentManager.popBackStack()
            else
                showScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first value of "dorderio_general_use" is used, uppercased to match a UserType
        // constant name.
        Cache.userDetails?.get("dorderio_general_use")?.firstOrNull()?.let {
            // An unrecognised value leaves userType null, which onActivityCreated reports.
            userType = try {
                UserType.valueOf(it.toUpperCaseUs())
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

}
