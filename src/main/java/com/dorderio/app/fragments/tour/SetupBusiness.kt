/*
 * Runs one step of an onboarding dialog that collects business details and submits them as
 * key-value pairs. The user type is read from cached user details in onCreate, and it picks one of
 * two forms. Clients choose agency or freelancer plus a set of service checkboxes. Other types
 * choose business age, industry, employee count and role. initContent restores earlier choices
 * from saved state or the cache, and submit checks the form, sends it through confirmAndSubmit
 * and, on success, logs analytics and opens the next screen. The fields age, setup and category
 * hold the current choices, and onSaveInstanceState saves them.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.display.readString
import app.display.resourceString
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusinessAge
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.BusinessRole
import com.dorderio.app.model.BusinessService
import com.dorderio.app.model.BusinessSetup
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.confirmAndSubmit
import com.dorderio.app.utilities.loadBusinessCategories
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.util.showViewToast
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.editor.ViewTouchListener
import kotlinx.android.synthetic.main.dialog_setup_business.*
import app.core.logError
import app.core.logMessage
import app.core.stackTraceText
import com.dorderio.app.model.BusinessCategory
import app.onboarding.BusinessEstablishedListener
import app.onboarding.BusinessSetupOptionListener
import app.onboarding.EmptyClickListener
import app.onboarding.FreelancerOptionListener
import app.onboarding.SetupDialogFragment
import app.onboarding.SetupDialog.SetupDialogHelper
import org.jetbrains.anko.uiThread
import app.ui2.DialogClickListener
import app.ui2.SwitchCheckListener
import app.display.setTextColorRes

class SetupBusiness : SetupDialogFragment() {
    companion object {
        const val INSTANCE_KEY = 0
    }

    override fun getScreen() = DialogScreen.SETUP_BUSINESS

    override val layoutRes: Int
        get() = R.layout.dialog_setup_business

    override fun getSelectedIndex() = 1

    /**
     * Set only in onCreate. When it is null, initContent stops after the shared view setup and
     * onActivityCreated sends the user back to the type screen.
     */
    private var userType: UserType? = null

    /**
     * Gives getJsonExtra the concrete type needed to rebuild the saved category from JSON in
     * initContent.
     */
    class CategoryTypeToken : TypeToken<BusinessCategory>()

    /**
     * Set only through showCategory. Its alias is sent as company_industry, and an empty string is
     * sent when it is null.
     */
    private var category: BusinessCategory? = null

    /**
     * Replaces the sIndustry adapter with a single entry, so the spinner shows only the chosen
     * category's title, or the error string when the title is null. If the fragment has no
     * activity, the field is still stored but the spinner is left as it was. It is called from the
     * selection event, from saved-state restore and from the background alias lookup.
     */
    fun showCategory(businessCategory: BusinessCategory) {
        businessCategory.clearSubcategories()
        category = businessCategory
        sIndustry?.let { spinner ->
            val fragmentActivity = activity ?: return@let
            val values = arrayOf(businessCategory.title ?: resourceString(R.string.error))
            val adapter = ArrayAdapter(fragmentActivity, R.layout.item_spinner, values)
            adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
            spinner.adapter = adapter
        }
    }

    private var age: BusinessAge? = null

    /**
     * Stores the choice and restyles all three rows. The matching row gets the gray2 background
     * and gray7 text, the others get no background and gray5 text, and null clears every
     * highlight.
     */
    fun highlightAge(businessAge: BusinessAge?) {
        age = businessAge

        // A background resource of 0 removes the row's background.
        flNotLaunched.setBackgroundResource(if (businessAge == BusinessAge.NOT_LAUNCHED) R.color.gray2 else 0)
        bNotLaunched.setTextColorRes(if (businessAge == BusinessAge.NOT_LAUNCHED) R.color.gray7 else R.color.gray5)

        flNew.setBackgroundResource(if (businessAge == BusinessAge.NEW) R.color.gray2 else 0)
        bNew.setTextColorRes(if (businessAge == BusinessAge.NEW) R.color.gray7 else R.color.gray5)

        flEstablished.setBackgroundResource(if (businessAge == BusinessAge.ESTABLISHED) R.color.gray2 else 0)
        bEstablished.setTextColorRes(if (businessAge == BusinessAge.ESTABLISHED) R.color.gray7 else R.color.gray5)
    }

    private var setup: BusinessSetup? = null

    /**
     * Uses the same styling as highlightAge for the two setup rows.
     */
    fun highlightSetup(businessSetup: BusinessSetup?) {
        setup = businessSetup

        // The employee spinner is shown only for AGENCY. submit reads it only in that case, so a
        // freelancer sends an empty company_size.
        sEmployees.visibility = if (businessSetup == BusinessSetup.AGENCY) View.VISIBLE else View.GONE

        flAgency.setBackgroundResource(if (businessSetup == BusinessSetup.AGENCY) R.color.gray2 else 0)
        bAgency.setTextColorRes(if (businessSetup == BusinessSetup.AGENCY) R.color.gray7 else R.color.gray5)

        flFreelancer.setBackgroundResource(if (businessSetup == BusinessSetup.FREELANCER) R.color.gray2 else 0)
        bFreelancer.setTextColorRes(if (businessSetup == BusinessSetup.FREELANCER) R.color.gray7 else R.color.gray5)
    }

    /**
     * Runs one of two validation paths depending on userType. In each path the first check that
     * fails shows a toast on its view and nothing is sent.
     */
    fun submit() {
        // Child i of llServices is read as BusinessService.values()[i]. Every child must therefore
        // be a CheckBox, in the same order as the enum constants.
        val otherServices = if (userType == UserType.CLIENTS) {
            (0 until llServices.childCount).mapNotNull {
                if ((llServices.getChildAt(it) as CheckBox).isChecked) BusinessService.values()[it] else null
            }
        } else {
            emptyList()
        }

        if (userType == UserType.CLIENTS && setup == null)
            cvBusinessSetup.showViewToast(R.string.select_an_option)
        else if (userType == UserType.CLIENTS && otherServices.isEmpty())
            llServices.showViewToast(R.string.please_select_at_least_one_option)
        else {
            if (userType == UserType.CLIENTS) {
                // Nothing is sent while progressMain is visible, so a second tap does not start
                // another request.
                if (progressMain?.visibility != View.VISIBLE) {
                    setProgress(0)

                    // Spinner positions are offset by one for the placeholder entry
                    val employees = if (setup == BusinessSetup.AGENCY && sEmployees.selectedItemPosition > 0) {
                        // For example, spinner position 3 gives values()[2], while position 0
                        // gives null and an empty company_size.
                        BusinessEmployees.values()[sEmployees.selectedItemPosition - 1]
                    } else {
                        null
                    }

                    // Each service is sent by its lowercased name. For OTHER_SERVICE, a space and
                    // the trimmed etOther text are appended when that text is not empty.
                    // initContent later strips this prefix back off to refill etOther.
                    val serviceValues = otherServices.map { service ->
                        "${service.toLowerCaseName()}${if (service == BusinessService.OTHER_SERVICE) {
                            " ${etOther.trimmedText}".takeIf { etOther.trimmedText.isNotEmpty() }.orEmpty()
                        } else
                            ""}"
                    }

                    // Each service becomes its own pair under the repeated key
                    // dorderio_specific_use. company_size drops the first character of the
                    // lowercased constant name, and initContent adds an "N" back when restoring
                    // it. After success the dialog routes by employees.minAmount: above 9 goes to
                    // SETUP_LEAD, otherwise to SETUP_FORMATS, and a null employees value counts as
                    // 0.
                    activity?.confirmAndSubmit(
                        "company_status" to setup!!.toLowerCaseName(),
                        "company_size" to employees?.toLowerCaseName()?.substring(1).orEmpty(),
                        *serviceValues.map {
                            "dorderio_specific_use" to it
                        }.toTypedArray(),
                        onError = { _ ->
                            setProgress(8)
                            true
                        },
                        onSuccess = {
                            Analytics.logEvent("company_status", mapOf("value" to setup!!.toLowerCaseName()))
                            employees?.let {
                                // Analytics are logged only inside onSuccess, so a failed submit
                                // records nothing.
                                Analytics.logEvent("company_size", mapOf("value" to it.toLowerCaseName().substring(1)))
                            }
                            serviceValues.forEach {
                                Analytics.logEvent("dorderio_specific_use", mapOf("value" to it))
                            }

                            if ((employees?.minAmount ?: 0) > 9)
                                showDialog(DialogScreen.SETUP_LEAD, false)
                            else
                                showDialog(DialogScreen.SETUP_FORMATS, false)
                        })
                }

                // Ends the client path, so the age, employee and role checks below apply only to
                // other user types.
                return
            }

            // For other user types the checks run in order: age, then employee count, then role.
            // Position 0 of each spinner is the placeholder entry.
            if (age == null)
                cvBusinessAge.showViewToast(R.string.select_an_option)
            else {
                if (sEmployees.selectedItemPosition == 0)
                    sEmployees.showViewToast(R.string.select_an_option)
                else {
                    if (sRole.selectedItemPosition == 0)
                        sRole.showViewToast(R.string.select_an_option)
                    else {
                        if (progressMain?.visibility != View.VISIBLE) {
                            setProgress(0)

                            // Industry is optional. An empty alias is still sent, but its
                            // analytics event is skipped.
                            val industry = category?.alias ?: ""
                            // The checks above ensure both positions are at least 1, so
                            // subtracting one stays in range. For example, role position 1 gives
                            // BusinessRole.values()[0].
                            val employees = BusinessEmployees.values()[sEmployees.selectedItemPosition - 1]
                            val role = BusinessRole.values()[sRole.selectedItemPosition - 1]

                            activity?.confirmAndSubmit(
                                "company_status" to age!!.toLowerCaseName(),
                                "company_industry" to industry,
                                "company_size" to employees.toLowerCaseName().substring(1),
                                "role" to role.toLowerCaseName(),
                                onError = { _ ->
                                    setProgress(8)
                                    true
                                },
                                onSuccess = {
                                    Analytics.logEvent("company_status", mapOf("value" to age!!.toLowerCaseName()))
                                    if (industry.isNotEmpty())
                                        Analytics.logEvent("company_industry", mapOf("value" to industry))
                                    Analytics.logEvent("company_size", mapOf("value" to employees.toLowerCaseName().substring(1)))
                                    Analytics.logEvent("role", mapOf("value" to role.toLowerCaseName()))

                                    if (employees.minAmount > 9)
                                        showDialog(DialogScreen.SETUP_LEAD, false)
                                    else
                                        showDialog(DialogScreen.SETUP_FORMATS, false)
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * Only "cmdCategorySelected" is handled, and its data is cast to BusinessCategory. Any other
     * command is ignored.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdCategorySelected") showCategory(event.data as BusinessCategory)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null userType means the cached details had no usable "dorderio_general_use". The
        // stored details are logged with the error, and the user is sent back to pick a type.
        if (userType == null) {
            IllegalStateException(prefs.readString("prefsKeyDetails")).let {
                logError(it)
                activity?.showContactErrorDialog(throwable = it)
            }
            // The redirect happens after the error dialog is requested, even when there is no
            // activity to show it.
            showDialog(DialogScreen.SETUP_USER_TYPE, false)
        }
    }

    /**
     * In the fragment lifecycle onCreate runs before onActivityCreated, so userType is already set
     * when that method checks it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first stored value, uppercased, names a UserType constant. A missing entry, or one
        // that names no constant, leaves userType null.
        userType = Cache.getUserDetails()?.get("dorderio_general_use")?.firstOrNull()?.toUpperCaseUs()?.let { name -> UserType.values().firstOrNull { type -> type.name == name } }
    }

    /**
     * Enums are saved by ordinal and restored by indexing values(), so the constant order must
     * match between save and restore. userType is not saved because onCreate reads it again. A
     * missing key makes initContent fall back to the cached details.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        age?.let { outState.putInt("age", it.ordinal) }
        setup?.let { outState.putInt("setup", it.ordinal) }

        category?.let { outState.putJsonExtra("category", it) }
    }

    /**
     * The positive button starts with a listener that does nothing. onShowAlertDialog replaces it
     * once the dialog is showing.
     */
    override fun configureAlert(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.next, EmptyClickListener)
        db.setNegativeButton(R.string.back, DialogClickListener(this, 2))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initContent(savedInstanceState: Bundle?) {
        SetupDialogHelper.initViews(this)

        // initViews has already run by this point. With no userType, the rest of the form stays
        // unconfigured and the redirect in onActivityCreated takes over.
        userType ?: return

        tvTitle.setText(when (userType) {
            UserType.EMPLOYER -> R.string.great_now_lets_learn_about_the_business_you_work_for
            UserType.NONPROFIT -> R.string.great_now_lets_learn_about_the_your_not_for_profit
            else -> R.string.great_now_lets_learn_about_your_business
        })

        tvMessage.setText(when (userType) {
            UserType.NONPROFIT -> R.string.how_new_is_the_organization_q
            UserType.CLIENTS -> R.string.i_am_set_up_as
            else -> R.string.how_new_is_the_business_q
        })

        // The client form hides the age block and the three spinners and shows the setup block and
        // the service checkboxes instead.
        if (userType == UserType.CLIENTS) {
            bAgency.setOnClickListener(BusinessSetupOptionListener(this, 0))
            bFreelancer.setOnClickListener(FreelancerOptionListener(this, 0))

            cbOther.setOnCheckedChangeListener(SwitchCheckListener(this, 2))

            etOther.onImeAction {
                submit()
            }

            cvBusinessAge.visibility = View.GONE
            cvBusinessSetup.visibility = View.VISIBLE

            sIndustry.visibility = View.GONE
            sEmployees.visibility = View.GONE
            sRole.visibility = View.GONE
            llServices.visibility = View.VISIBLE
            // A saved choice takes priority over the cache. A cached status that names no
            // BusinessSetup constant is logged and leaves nothing highlighted.
            if (savedInstanceState?.containsKey("setup") == true) {
                highlightSetup(BusinessSetup.values()[savedInstanceState.getInt("setup")])
            } else {
                Cache.getUserDetails()!!["company_status"]?.firstOrNull()?.let {
                    try {
                        highlightSetup(BusinessSetup.valueOf(it.toUpperCaseUs()))
                    } catch (e: Throwable) {
                        logMessage(2, stackTraceText(e))
                    }
                }
            }

            // Each stored service that names a constant ticks the checkbox at that constant's
            // ordinal. An item that names no constant is logged. If it starts with the other
            // service's lowercased name, the rest of it fills etOther and cbOther is ticked.
            Cache.getUserDetails()!!["dorderio_specific_use"]?.let {
                it.forEach { item ->
                    try {
                        (llServices.getChildAt(BusinessService.valueOf(item.toUpperCaseUs()).ordinal) as CheckBox).isChecked = true
                    } catch (e: Throwable) {
                        logMessage(2, stackTraceText(e))

                        // Free-text services are stored with the other service's name as prefix
                        val serviceName = BusinessService.OTHER_SERVICE.toLowerCaseName()
                        if (item.startsWith(serviceName)) {
                            etOther.setText(item.removePrefix(serviceName).trim())
                            cbOther.isChecked = true
                        }
                    }
                }
            }
        } else {
            bNotLaunched.setOnClickListener(BusinessSetupOptionListener(this, 1))
            bNew.setOnClickListener(FreelancerOptionListener(this, 1))
            bEstablished.setOnClickListener(BusinessEstablishedListener(this, 1))

            sIndustry.setOnTouchListener(ViewTouchListener(this, 2))

            // Follows the same order as the setup restore: saved state first, then a cached status
            // that must name a BusinessAge constant, with any failure logged.
            if (savedInstanceState?.containsKey("age") == true) {
                highlightAge(BusinessAge.values()[savedInstanceState.getInt("age")])
            } else {
                Cache.getUserDetails()!!["company_status"]?.firstOrNull()?.let {
                    try {
                        highlightAge(BusinessAge.valueOf(it.toUpperCaseUs()))
                    } catch (e: Throwable) {
                        logMessage(2, stackTraceText(e))
                    }
                }
            }

            // A saved category is rebuilt from JSON and shown without any lookup.
            if (savedInstanceState?.containsKey("category") == true) {
                val category = savedInstanceState.getJsonExtra("category", CategoryTypeToken())!!
                showCategory(category)
            } else {
                // Categories are loaded off the main thread, and the cached alias is matched
                // against Cache.filteredEntries. Back on the UI thread, progress is set to 8 and
                // the category is shown only if a match was found. Otherwise the spinner keeps its
                // current adapter.
                Cache.getUserDetails()!!["company_industry"]?.firstOrNull()?.let { categoryAlias ->
                    setProgress(0)

                    // The background block reaches the fragment only through weakRef and the
                    // uiThread receiver.
                    doAsyncLogged {
                        weakRef.get()?.activity?.loadBusinessCategories()

                        val category = Cache.filteredEntries.find { entry -> entry.alias == categoryAlias }
                        uiThread {
                            it.setProgress(8)
                            category?.let { found -> it.showCategory(found) }
                        }
                    }
                }
            }

            // For BUSINESS, the role spinner is hidden and preset to FOUNDER_CEO (its ordinal plus
            // one for the placeholder), so the role check in submit passes.
            if (userType == UserType.BUSINESS) {
                sRole.visibility = View.GONE
                sRole.setSelection(BusinessRole.FOUNDER_CEO.ordinal + 1)
            } else {
                // The cached role is restored with the same plus-one offset for the placeholder
                // entry.
                Cache.getUserDetails()!!["role"]?.firstOrNull()?.let {
                    sRole.setSelection(BusinessRole.valueOf(it.toUpperCaseUs()).ordinal + 1)
                }
            }
        }

        // Employee count constants carry an "N" prefix
        Cache.getUserDetails()!!["company_size"]?.firstOrNull()?.let {
            // Runs for every user type. The cached value is uppercased and prefixed with "N" to
            // name the constant, undoing the first character that submit drops, and its position
            // is the ordinal plus one.
            sEmployees.setSelection(BusinessEmployees.valueOf("N${it.toUpperCaseUs()}").ordinal + 1)
        }

    }

    override fun onShowAlertDialog(d: AlertDialog) {
        super.onShowAlertDialog(d)

        // The listener is replaced after the dialog is shown, so a tap runs
        // BusinessEstablishedListener instead of the builder's automatic dismissal.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(BusinessEstablishedListener(this, 0))
    }
}
