/*
 * Runs the address step of a print order. The user either types into an autocomplete field, which
 * is fed by a remote suggestion service and an in-memory cache, or switches to full manual entry
 * with separate contact, tax and address fields. State is restored from saved state or the launch
 * intent before the views are wired in onCreateView. On submit, validateAndSubmitAddress checks
 * every field, saves a changed address with updateAddressAndOrder, puts the order with
 * updateOrder, and only then calls proceedWithShippingMethod. Subclasses decide how an address is
 * applied to the order and how selection and change are shown. While fetchingAddresses is set,
 * requests to hide the progress indicator are ignored.
 */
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
import com.dorderio.app.utilities.getIntentCountry
import app.model.AddressSuggestion
import app.model.ModelListTypeToken
import app.model.PrintOrder
import app.network.NetworkResult
import org.json.JSONObject
import app.display.getString
import app.core.logError
import app.core.logThrowable
import app.core.readStream
import com.dorderio.core.util.setRightPadding
import java.net.URLEncoder
import java.util.Locale
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewParent
import android.widget.TextView
import androidx.core.view.isVisible
import com.dorderio.app.DialogScreen
import app.model.Address
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Event
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.isNetworkErrorCode
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchStates
import com.dorderio.app.utilities.getCurrentLocale
import com.dorderio.app.utilities.getUserFirstName
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.normalizeKey
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.util.setFocusableAndClearFocus
import com.dorderio.core.util.toJsonWithType
import com.dorderio.core.util.toLowerCaseUs
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.core.fragmentArgs
import app.display.getDefaultPreferences
import app.display.getStoredString
import app.display.hideKeyboard
import app.display.hideKeyboardFrom
import app.display.resolveString
import kotlinx.android.synthetic.main.activity_order_print_address.*
import app.ui.AddressSuggestionClickListener
import app.ui.OrderPrintAddressCheckedListener
import app.core.logWarning
import org.json.JSONArray
import app.dialogs.ApiServer
import app.listeners.ActivityTouchListener
import com.dorderio.app.utilities.clearError
import com.dorderio.app.utilities.setErrorRes
import com.dorderio.app.utilities.setErrorText
import java.text.Collator

abstract class OrderPrintAddressActivity : ToolbarActivity() {

    /**
     * The print order being edited. It is replaced only by the server's response in updateOrder,
     * so it always reflects the last order the server accepted. onCreate must assign it before
     * anything reads it.
     */
    lateinit var order: PrintOrder

    /**
     * The address the order currently uses. It is null until one is restored, picked or saved.
     * Changed addresses are built on a clone and assigned here only after updateOrder succeeds.
     */
    var address: Address? = null

    /**
     * The chosen shipping method. Submission passes it, with address, to
     * proceedWithShippingMethod, and nothing proceeds while either of them is null.
     */
    var shippingMethod: ShippingMethod? = null

    /**
     * True while the full manual form is shown instead of the autocomplete field. It is saved and
     * restored across recreation, and onCreateView sets the visibility of every view from it.
     */
    var enteringFullAddress = false

    /**
     * When true, back does not return from manual entry to autocomplete. It is set when the server
     * or the autocomplete service rejected input the user must now fix by hand.
     */
    var preventReturnToAutocomplete = false

    /**
     * Set only while the saved-address list is loading. setProgressVisibility reads it to keep the
     * indicator up until that list arrives.
     */
    var fetchingAddresses: Boolean = false

    /**
     * One-shot flag. The next text change of etAddress is ignored, so that filling the field in
     * code does not start a suggestion search.
     */
    var skipNextAutocomplete: Boolean = false

    /**
     * Proximity point for business-order autocomplete. It is computed once on the background
     * thread and then reused by later requests.
     */
    var location: LatLng? = null

    /**
     * The suggestions currently shown in the dropdown. The text listener checks them to tell a
     * picked suggestion from typing.
     */
    var autocompleteSuggestions: List<AddressSuggestion>? = null

    /**
     * State or region names keyed by code, as loaded for the current country. When it is empty,
     * the state field is edited as free text.
     */
    @JvmField
    var states: Map<String, String> = emptyMap()

    /**
     * The one watcher that currently maps state text to a code. setState removes the old watcher
     * before it installs a new one.
     */
    var stateTextWatcher: TextWatcher? = null

    /**
     * A state code restored from saved state. setState uses it as its default key, and the
     * fetchStates callback clears it after the first use.
     */
    var stateCode: String? = null

    /**
     * Called on a clone of the order in updateOrder, before that clone is sent to the server.
     */
    abstract fun applyAddressToOrder(order: PrintOrder, address: Address)

    /**
     * Called with null when no saved address is chosen or none exist, and with the picked address
     * when the picker reports a choice.
     */
    abstract fun onAddressSelected(address: Address?)

    /**
     * Called after the server has accepted an order carrying this address, and directly by
     * loadAddress when an address is already known.
     */
    abstract fun onOrderAddressChanged(address: Address)

    /**
     * The final step of a successful submission. It receives an address the server has accepted
     * and the chosen shipping method.
     */
    abstract fun proceedWithShippingMethod(address: Address, method: ShippingMethod)

    /**
     * Sets the TextInputLayout counter limit for a field and keeps it up to date as the text
     * changes. A field with a tag holds a picked value, so its limit becomes 0. The counter limits
     * set here are read back later by validateAndSubmitAddress.
     */
    fun applyCharacterLimit(et: EditText, count: Int) {
        val viewParent: ViewParent? = et.parent
        // The layout is looked for one or two levels up, so fields nested one container deeper are
        // found too. If neither level is a TextInputLayout, the limit is silently skipped.
        val layout: TextInputLayout? = (viewParent as? TextInputLayout) ?: (et.parent?.parent as? TextInputLayout?)

        // Tagged fields hold a picked value, so the counter limit does not apply to them
        layout?.counterMaxLength = if (et.tag == null) count else 0
        // The limit is set again on every change because the tag can be set or cleared after this
        // call, for example by the state watcher.
        et.addOnTextChangedListener { _, _, _, _ ->
            layout?.counterMaxLength = if (et.tag == null) count else 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Each value is looked for in saved state first, then in the launch intent, so a recreated
        // activity keeps the edits made since launch. The order falls back to a blank PrintOrder.
        order = (savedInstanceState?.getJsonExtraFromBundle("argPrintOrder", object : TypeToken<PrintOrder>() {}))
            ?: intent.extras?.getJsonExtraFromBundle("argPrintOrder", object : TypeToken<PrintOrder>() {})
                    ?: PrintOrder()

        address = (savedInstanceState?.getJsonExtraFromBundle("argPrintAddress", object : TypeToken<Address>() {}))
            ?: intent.extras?.getJsonExtraFromBundle("argPrintAddress", object : TypeToken<Address>() {})

        shippingMethod = (savedInstanceState?.getJsonExtraFromBundle("argPrintShippingMethod", object : TypeToken<ShippingMethod>() {}))
            ?: intent.extras?.getJsonExtraFromBundle("argPrintShippingMethod", object : TypeToken<ShippingMethod>() {})

        // A missing flag counts as false, so a first launch always starts in autocomplete mode
        // with returning allowed.
        enteringFullAddress = savedInstanceState?.getBoolean("ENTERING_FULL_ADDRESS") == true
        preventReturnToAutocomplete = savedInstanceState?.getBoolean("PREVENT_RETURN_TO_AUTOCOMPLETE") == true
        stateCode = savedInstanceState?.getString("STATE_CODE")

        super.onCreate(savedInstanceState)

        setTitle("")
    }

    /**
     * Builds the field layout for the current mode, installs the limits and input helpers, and
     * wires autocomplete and submission. It needs order.countryCode to be set.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        // This visibility set is the inverse of the one in showManualAddressEntry and
        // handleScreenBack. All three must change together.
        bEnterFullAddress.isVisible = !enteringFullAddress

        flAddress.isVisible = !enteringFullAddress
        tilCompanyName.isVisible = enteringFullAddress
        tilEmail.isVisible = enteringFullAddress
        tilPhoneNumber.isVisible = enteringFullAddress
        llFullAddress.isVisible = enteringFullAddress
        if (enteringFullAddress)
            setFullAddressMode(true)

        // These counts become the counterMaxLength values that validation compares against.
        // Changing one here changes the validation rule for that field as well.
        applyCharacterLimit(etCompanyName, 60)
        applyCharacterLimit(etFirstName, 25)
        applyCharacterLimit(etLastName, 25)
        applyCharacterLimit(etPhoneNumber, 25)
        applyCharacterLimit(etAddressLine1, 35)
        applyCharacterLimit(etAddressLine2, 35)
        applyCharacterLimit(etCity, 30)
        applyCharacterLimit(etState, 35)
        applyCharacterLimit(etPostcode, 15)

        // Any character other than a digit or a space is an error. PhoneNumberFormatter turns each
        // such character into a space.
        val regexMatchingDigitsAndBlankSpacesOnly = "[^0-9 ]".toRegex()

        val regexForDoubleBlankSpaces = "  +".toRegex()

        // For example, "+44 (20) 7946" becomes " 44  20  7946", then " 44 20 7946", and is finally
        // shown as "+44 20 7946".
        etPhoneNumber.addTextReplacer(PhoneNumberFormatter(
            regexMatchingDigitsAndBlankSpacesOnly,
            regexForDoubleBlankSpaces)
        )

        // The non-null assertion requires every order reaching this screen to carry a country
        // code. setCountry also loads that country's states and tax rules.
        setCountry(order.countryCode!!)

        // Only business orders may change the country. The touch listener on the otherwise
        // disabled field opens the choice.
        if (isBusinessOrder()) {
            etCountry.isEnabled = true
            etCountry.setOnTouchListener(ActivityTouchListener(this, 3))
        }

        // This listener drives autocomplete. Reset flags, short input and already-picked
        // suggestions stop early. Next comes a cache lookup, and a delayed network search runs
        // only when the cache has nothing.
        etAddress.addOnTextChangedListener { s, _, _, _ ->
            val etValue = s.toString().trim()

            // This skip is consumed even when the new text would otherwise start a search.
            if (skipNextAutocomplete) {
                skipNextAutocomplete = false
                return@addOnTextChangedListener
            }

            // With fewer than 3 characters after trimming, the dropdown is removed and nothing is
            // fetched. For example, "10" is ignored and "10 " trims to "10".
            if (etValue.length < 3) {
                etAddress.setAdapter(null)
                return@addOnTextChangedListener
            }

            val autocompleteSuggestions = autocompleteSuggestions
            // If the text equals a suggestion that is already shown, it was set by picking one, so
            // no new search is started.
            if (autocompleteSuggestions?.any { it.toString() == etValue } == true)
                return@addOnTextChangedListener

            // The non-business key is tried first, so a business order can also reuse cached
            // results. For example, with language "en" and the text "10 Main", "false-en_10 Main"
            // is tried, then "true-en_10 Main".
            var cachedResults = Cache.addressSuggestionsByKey["false-${getCurrentLocale().language}_$etValue"]
            if (cachedResults == null)
                cachedResults = Cache.addressSuggestionsByKey["${isBusinessOrder()}-${getCurrentLocale().language}_$etValue"]

            if (cachedResults != null) {
                try {
                    this.autocompleteSuggestions = cachedResults
                    etAddress.setAdapter(SuggestionAdapter(this, etValue, cachedResults, false))
                    etAddress.showDropDown()
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }
            } else {
                // This is a debounce. After one second, AutocompleteStarter searches only if the
                // field still holds this exact text, so only the last pause in typing sends a
                // request.
                runAfterDelay(1000L, AutocompleteStarter(etValue, this))
            }
        }

        // A picked suggestion is handled outside this class, by AddressSuggestionClickListener
        // with this activity.
        etAddress.setOnItemClickListener(AddressSuggestionClickListener(this))

        // The IME action on either the autocomplete field or the last manual field submits the
        // form.
        etAddress.onImeAction { validateAndSubmitAddress() }
        etPostcode.onImeAction { validateAndSubmitAddress() }

        bEnterFullAddress.setOnClickListener {
            showManualAddressEntry("button_press")
        }
    }

    /**
     * True whenever the progress indicator is not visible. validateAndSubmitAddress checks and
     * saves input only in that state.
     */
    override val isSignInFlowStarted: Boolean get() = progressVisibility != View.VISIBLE

    override fun setProgressVisibility(visibility: Int) {
        // While the address list is loading, only requests to hide the indicator are dropped. For
        // example, when fetchStates finishes first and asks for GONE, the indicator stays up until
        // fetchExistingAddresses clears the flag and hides it.
        if (visibility != View.GONE || !fetchingAddresses)
            super.setProgressVisibility(visibility)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // When the screen started with request code 9002 returns RESULT_OK, this screen also
            // closes with RESULT_OK, and the result is passed back up the chain.
            9002 -> {
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Back first goes to the parent. If the parent does not handle it, back leaves manual entry
     * and returns to autocomplete, unless that return is blocked.
     */
    override fun handleScreenBack(): Boolean {
        val handled = super.handleScreenBack()

        if (handled)
            return true

        // The views are reset the same way as in onCreateView's autocomplete mode, and
        // setFullAddressMode(false) lets subclasses follow.
        if (enteringFullAddress) {
            if (!preventReturnToAutocomplete) {
                enteringFullAddress = false
                hideKeyboard()
                bEnterFullAddress.isVisible = true

                flAddress.isVisible = true
                tilCompanyName.isVisible = false
                tilEmail.isVisible = false
                tilPhoneNumber.isVisible = false
                llFullAddress.isVisible = false
                setFullAddressMode(false)
                Analytics.logSimpleEvent("Print back to address autocomplete")
            }
            // When returning is blocked, this is false, so back is not consumed here and goes on
            // as the parent would.
            return !preventReturnToAutocomplete
        }

        return false
    }

    /**
     * Hook for subclasses, called with the new mode each time the form switches between
     * autocomplete and full entry.
     */
    open fun setFullAddressMode(full: Boolean) { }

    /**
     * Handles events by command string. Address and country events are acted on only while
     * isRunning. The cancel command always closes the screen with RESULT_OK.
     */
    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddressSelected" -> {
                val data = event.data

                // No address picked: the fields are refilled from the current address, or from
                // buildDefaultAddress when there is none.
                if (data == null && isRunning) {
                    onAddressSelected(null)
                    setAddressFields()
                } else if (isRunning) {
                    // A picked saved address is applied to the order through updateOrder without
                    // continuing to shipping, so the user must still submit.
                    val address = data as Address
                    onAddressSelected(address)
                    updateOrder(address, null, false)
                }
            }
            "cmdCountrySelected" -> {
                // Only business orders let the country change. setCountry then reloads the states
                // and tax fields for it.
                if (isRunning && isBusinessOrder()) {
                    val country = event.data as Country
                    setCountry(country.code)
                }
            }
            "cmdCancelPrintFlow" -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Saves the same keys that onCreate reads. A key is removed when its value is absent, so a
     * restore yields null instead of an older value.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putJsonExtra("argPrintOrder", order)
        shippingMethod?.let { method ->
            outState.putJsonExtra("argPrintShippingMethod", method)
        } ?: outState.remove("argPrintShippingMethod")
        address?.let { address ->
            outState.putJsonExtra("argPrintAddress", address)
        } ?: outState.remove("argPrintAddress")
        // The picked state code comes from etState's tag. On restore it becomes stateCode, which
        // setState prefers.
        etState.tag?.toString()?.let { stateCode ->
            outState.putString("STATE_CODE", stateCode)
        } ?: outState.remove("STATE_CODE")
        outState.putBoolean("ENTERING_FULL_ADDRESS", enteringFullAddress)
        outState.putBoolean("PREVENT_RETURN_TO_AUTOCOMPLETE", preventReturnToAutocomplete)
    }


    /**
     * Print address input logic
     */
    open fun validateAndSubmitAddress() {
        // While the indicator is hidden, input is validated and saved. While it is shown, the
        // stored address and shipping method are used as they are.
        if (isSignInFlowStarted) {
            // Errors from an earlier attempt are cleared first, so only this attempt's problems
            // stay marked.
            arrayOf<TextView>(
                etFirstName,
                etLastName,
                etEmail,
                etPhoneNumber,
                etFederalTaxId,
                etStateTaxId,
                etAddressLine1,
                etAddressLine2,
                etCity,
                etState,
                etPostcode
            ).forEach { it.clearError() }

            val firstName = etFirstName.getTrimmedText()
            val lastName = etLastName.getTrimmedText()
            val email = etEmail.getTrimmedText()
            val phone = etPhoneNumber.getTrimmedText()
            val addressLine1 = etAddressLine1.getTrimmedText()
            val addressLine2 = etAddressLine2.getTrimmedText()
            val city = etCity.getTrimmedText()

            // A picked state's code is held in the tag. Free text is used only when no code was
            // picked.
            val state = etState.tag?.toString() ?: etState.getTrimmedText()
            val postcode = etPostcode.getTrimmedText()
            // etCountry's tag is the country code that setCountry assigned. The field text holds
            // only the display name.
            val country = etCountry.tag.toString()

            // Process the address to check if there are any errors
            var anyFieldHasError = false
            // Any failed check sets formatFieldsLeftToRight, and that alone blocks submission.
            // anyFieldHasError records that manual entry has already been opened, so only the
            // first failing check reports its reason in analytics.
            var formatFieldsLeftToRight = false

            // An overlong company name opens manual entry, because the company field is visible
            // only there.
            if (etCompanyName.getTrimmedText().length > tilCompanyName.counterMaxLength) {
                showManualAddressEntry("company_name_too_long")

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            }

            // Name errors block submission but do not set anyFieldHasError. A later check can
            // still report its own reason when it opens manual entry.
            if (firstName.isEmpty()) {
                etFirstName.setErrorRes(R.string.must_not_be_empty)

                formatFieldsLeftToRight = true
            } else if (firstName.length > tilFirstName.counterMaxLength) {
                formatFieldsLeftToRight = true
            }

            if (lastName.isEmpty()) {
                etLastName.setErrorRes(R.string.must_not_be_empty)

                formatFieldsLeftToRight = true
            } else if (lastName.length > tilLastName.counterMaxLength) {
                formatFieldsLeftToRight = true
            }

            // An empty or invalid email opens manual entry, where the email field is shown.
            if (email.isEmpty()) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_email_empty")

                etEmail.setErrorRes(R.string.must_not_be_empty)

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            } else if (!email.isValidEmail()) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_email_invalid")

                etEmail.setErrorRes(R.string.please_enter_a_valid_email_address)

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            }

            when {
                // A phone number is optional. A non-empty one must have at least 4 characters and
                // stay within its counter limit of 25.
                phone.isNotEmpty() && phone.length < 4 -> {
                    if (!anyFieldHasError)
                        showManualAddressEntry("selection_phone_too_short")

                    etPhoneNumber.setErrorText(R.string.at_least_d_characters.getString(4))

                    anyFieldHasError = true
                    formatFieldsLeftToRight = true
                }
                phone.length > tilPhoneNumber.counterMaxLength -> {
                    if (!anyFieldHasError)
                        showManualAddressEntry("selection_phone_too_long")

                    anyFieldHasError = true
                    formatFieldsLeftToRight = true
                }
            }

            // The tax ID fields are checked only when setCountry made them visible for this
            // country.
            if (tilFederalTaxId.isVisible && etFederalTaxId.getTrimmedText().isEmpty()) {
                etFederalTaxId.setErrorRes(R.string.must_not_be_empty)

                formatFieldsLeftToRight = true
            }

            if (tilStateTaxId.isVisible) {
                if (etStateTaxId.getTrimmedText().isEmpty()) {
                    etStateTaxId.setErrorRes(R.string.must_not_be_empty)

                    formatFieldsLeftToRight = true
                }
            }

            // The first address line is required and limited to its counter length. The second
            // line only has the length check.
            if (addressLine1.isEmpty()) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_line1_empty")

                etAddressLine1.setErrorRes(R.string.must_not_be_empty)

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            } else if (addressLine1.length > tilAddressLine1.counterMaxLength) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_line1_too_long")

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            }

            if (addressLine2.length > tilAddressLine2.counterMaxLength) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_line2_too_long")

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            }

            if (city.isEmpty()) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_city_empty")

                etCity.setErrorRes(R.string.must_not_be_empty)

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            } else if (city.length > tilCity.counterMaxLength) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_city_too_long")

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            }

            // A state is required only for countries in AppConfig.countriesRequiringState. The
            // length check is skipped when a code was picked from the list, because the tag marks
            // a picked value.
            if (state.isEmpty() && country in AppConfig.countriesRequiringState) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_state_empty")

                etState.setErrorRes(R.string.address_region_generic_required)

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            } else if (etState.tag == null && state.length > tilState.counterMaxLength) {
                if (!anyFieldHasError)
                    showManualAddressEntry("selection_state_too_long")

                anyFieldHasError = true
                formatFieldsLeftToRight = true
            }

            when {
                postcode.isEmpty() -> {
                    if (!anyFieldHasError)
                        showManualAddressEntry("selection_postcode_empty")

                    etPostcode.setErrorRes(R.string.must_not_be_empty)

                    anyFieldHasError = true
                    formatFieldsLeftToRight = true
                }
                // A country without a regex in AppConfig.postcodeRegexes passes this check,
                // because null is not false. When the postcode is empty, the first case wins, so
                // the format check never sees an empty value.
                AppConfig.postcodeRegexes[country]?.matches(postcode) == false -> {
                    if (!anyFieldHasError)
                        showManualAddressEntry("selection_postcode_invalid")

                    etPostcode.setErrorRes(R.string.address_postal_code_invalid)

                    anyFieldHasError = true
                    formatFieldsLeftToRight = true
                }
                postcode.length > tilPostcode.counterMaxLength -> {
                    if (!anyFieldHasError)
                        showManualAddressEntry("selection_postcode_too_long")

                    anyFieldHasError = true
                    formatFieldsLeftToRight = true
                }
            }

            // An address is saved only when every check passed and some field differs from the
            // current address. Otherwise submission goes on with the existing address.
            if (!formatFieldsLeftToRight && !anyFieldHasError) {
                // isAddressChanged covers the contact and tax fields, and the other terms cover
                // the address lines. A null address always counts as changed.
                if (isAddressChanged() ||
                    addressLine1 != (address?.addressLine1 ?: "") ||
                    addressLine2 != (address?.addressLine2 ?: "") ||
                    city != (address?.city ?: "") ||
                    state != (address?.stateCode ?: "") ||
                    (tilStateTaxId.isVisible && state != (address?.registrationStateCode ?: "")) ||
                    postcode != (address?.postcode ?: "") ||
                    isBusinessOrder() && country != (address?.country ?: "")
                ) {
                    // Edits go onto a copy of the current address or a new one. this.address stays
                    // as it is until the server accepts the order.
                    val newAddress = address?.clone() ?: Address()

                    newAddress.addressLine1 = addressLine1
                    newAddress.addressLine2 = addressLine2
                    newAddress.city = city
                    newAddress.stateCode = state
                    if (tilStateTaxId.isVisible)
                        newAddress.registrationStateCode = state
                    newAddress.postcode = postcode
                    if (isBusinessOrder())
                        newAddress.country = country
                    // Submission goes on through updateAddressAndOrder and updateOrder, so the
                    // direct proceed below must not run too.
                    updateAddressAndOrder(newAddress, continueWithOrder = true)

                    return
                }
            }

            // When the checks passed but nothing changed, the stored address and shipping method
            // are used without a request.
            if (!formatFieldsLeftToRight) {
                address?.let { address ->
                    shippingMethod?.let { method ->
                        proceedWithShippingMethod(address, method)
                    }
                }
            }
        } else {
            // This branch runs while a request is in progress, and nothing is validated or saved
            // here.
            address?.let { address ->
                shippingMethod?.let { method ->
                    proceedWithShippingMethod(address, method)
                }
            }
        }
    }

    /**
     * Switches to the full manual form and logs why. reason is sent as the analytics value.
     */
    fun showManualAddressEntry(reason: String, preventReturnToAutocomplete: Boolean = false) {
        // This is overwritten on every call, even when manual entry is already open. A later call
        // with the default false therefore allows returning again.
        this.preventReturnToAutocomplete = preventReturnToAutocomplete

        // The switch and its analytics event happen only once for each entry into manual mode.
        if (!enteringFullAddress) {
            enteringFullAddress = true
            hideKeyboardFrom(etAddress)
            bEnterFullAddress.isVisible = false

            flAddress.isVisible = false
            tilCompanyName.isVisible = true
            tilEmail.isVisible = true
            tilPhoneNumber.isVisible = true
            llFullAddress.isVisible = true
            setFullAddressMode(true)

            Analytics.logEvent("Print manual address input", mapOf("reason" to reason))
        }
    }

    /**
     * Shows the progress indicator. It is also what makes isSignInFlowStarted false during
     * loading.
     */
    fun startAddressLoading() = setProgressVisibility(View.VISIBLE)

    /** Shows the order's address, or lets the user pick one of the saved addresses. */
    fun loadAddress() = address?.let { onOrderAddressChanged(it) } ?: run {
        startAddressLoading()
        fetchExistingAddresses(null)
    }

    /**
     * Loads the saved business addresses and either opens the picker or falls back to defaults.
     * The given ID is passed to the picker as the address it must not delete, with 0 standing for
     * none.
     */
    fun fetchExistingAddresses(preventDeletionOfId: Long?) {
        // The flag is set before the indicator is shown, so no GONE request can hide it until the
        // callback has finished.
        fetchingAddresses = true
        setProgressVisibility(View.VISIBLE)

        // A body that does not parse counts as no list. A 204 without a body counts as an empty
        // list, so it leads to defaults rather than an error.
        FirestarterK<JSONArray>(this, "business/address", baseUrl = ApiServer.baseUrl(), callback = { result ->
            val addresses = result.result?.toString()?.fromJson(object : TypeToken<List<Address>>() {})
                ?: if (result.status == 204) listOf() else null

            val filteredAddresses = addresses?.filter { (isBusinessOrder() || it.country == order.countryCode) && it.id != address?.id }

            if (filteredAddresses != null && filteredAddresses.isEmpty()) {
                // Nothing to pick, either because there are no addresses or because all were
                // filtered out. The fields are filled from the current address or from defaults.
                onAddressSelected(null)
                setAddressFields()
            } else if ((filteredAddresses?.size ?: 0) > 0) {
                val fragment = DialogScreen.ADDRESS_PICKER.create()
                fragment.fragmentArgs(
                    "argAddresses" to filteredAddresses!!.toJsonWithType(object : TypeToken<List<Address>>() {}),
                    "argPreventDeletionOfAddressId" to (preventDeletionOfId ?: 0L)
                )
                showDialog(fragment)
            } else if (result.result != null) {
                showContactErrorDialog()
            } else {
                showRequestError()
            }
            fetchingAddresses = false
            setProgressVisibility(View.GONE)
        })
    }

    /**
     * False by default. Subclasses that return true unlock the country choice, proximity-based
     * autocomplete and billing tax rules.
     */
    open fun isBusinessOrder(): Boolean = false

    /**
     * Builds the prefill for a new address from the user's stored details. It does not fill
     * company, phone, tax or address lines.
     */
    fun buildDefaultAddress() = Address().apply {
        country = order.countryCode?.toLowerCaseUs()

        firstName = getUserFirstName()
        // If the last name is missing from the user details, it is taken from the stored username
        // after its first space. For example, "First Middle Last" gives "Middle Last", and a name
        // without a space gives null.
        lastName = Cache.getUserDetails()?.get(BrandKitField.LAST_NAME.key)?.firstOrNull()
            ?: getDefaultPreferences().getStoredString("username").let {
                if (it.contains(' ')) it.substringAfter(' ') else null
            }
        // The email comes from the company email, then the brand kit email, then the stored
        // preference.
        email = Cache.getUserDetails()?.get("company_email")?.firstOrNull()
            ?: Cache.getUserDetails()?.get(BrandKitField.EMAIL.key)?.firstOrNull()
            ?: getDefaultPreferences().getStoredString("user_email")
    }

    /**
     * Compares only the contact and tax inputs with the current address, treating null values as
     * empty strings. The address lines are compared by the caller.
     */
    fun isAddressChanged(): Boolean {
        return address == null ||
                etCompanyName.getTrimmedText() != (address?.companyName ?: "") ||
                etFirstName.getTrimmedText() != (address?.firstName ?: "") ||
                etLastName.getTrimmedText() != (address?.lastName ?: "") ||
                etEmail.getTrimmedText() != (address?.email ?: "") ||
                etPhoneNumber.getTrimmedText() != (address?.phone ?: "") ||
                etFederalTaxId.getTrimmedText() != (address?.federalTaxId ?: "") ||
                etStateTaxId.getTrimmedText() != (address?.stateTaxId ?: "")
    }

    /**
     * Applies a country. It sets the state label, the tax field rules and the business switch,
     * then loads the country's name and states. Calling it again with the same code only reapplies
     * the state field.
     */
    fun setCountry(countryCode: String) {
        // etCountry's tag is the country code that is currently applied, so comparing with it
        // avoids reloading states and tax rules for no change.
        if (countryCode != etCountry.tag) {
            etCountry.tag = countryCode

            // The first matching case wins: the registration label when the state tax field is
            // shown, then optional, then the US wording, then the generic required label.
            tilState.hint = resolveString(
                when {
                    tilStateTaxId.isVisible -> R.string.registration_state
                    countryCode !in AppConfig.countriesRequiringState -> R.string.address_label_region_generic_optional
                    countryCode == Locale.US.country -> R.string.state
                    else -> R.string.address_label_region_generic
                }
            )
            // The field is reset to a non-focusable, plain text state with no touch action, and
            // setState later decides how it is entered.
            etState.setFocusableAndClearFocus(false)
            etState.isLongClickable = false
            etState.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etState.setOnTouchListener(null)

            // Countries missing from the table get a default TaxRequirement. Business orders
            // follow the billing rule and other orders follow the delivery rule.
            val taxRequirement = AppConfig.taxRequirements[countryCode] ?: Address.TaxRequirement()
            tilFederalTaxId.isVisible = if (isBusinessOrder()) {
                taxRequirement.forBilling
            } else {
                taxRequirement.forDelivery
            }
            // The business switch appears only with the federal tax field, and only when the
            // country distinguishes businesses. Its state then picks the tax ID wording.
            sBusiness.isVisible = tilFederalTaxId.isVisible && taxRequirement.specifyIfBusiness
            val forBusiness = sBusiness.isVisible && sBusiness.isChecked
            val idTypeString = if (forBusiness) taxRequirement.federalTaxIdNameForBusiness else taxRequirement.federalTaxIdName
            tilFederalTaxId.hint = idTypeString?.let {
                R.string.s1_s2_in_brackets.getString(resolveString(R.string.federal_tax_id), it)
            } ?: resolveString(R.string.federal_tax_id)

            tilStateTaxId.hint = taxRequirement.stateTaxIdName?.let {
                R.string.s1_s2_in_brackets.getString(resolveString(R.string.state_tax_id), it)
            } ?: resolveString(R.string.state_tax_id)
            // A state tax ID is asked for only when a federal one is, and then by the business or
            // individual rule of the country.
            tilStateTaxId.isVisible = tilFederalTaxId.isVisible && (if (forBusiness) {
                taxRequirement.stateBasedForBusiness
            } else {
                taxRequirement.stateBasedForIndividual
            })

            // The listener is removed when the switch is hidden, so a hidden switch cannot
            // reconfigure the tax fields.
            if (sBusiness.isVisible)
                sBusiness.setOnCheckedChangeListener(OrderPrintAddressCheckedListener(this, taxRequirement))
            else
                sBusiness.setOnCheckedChangeListener(null)

            // fetchCountry and fetchStates run in parallel. Only the states callback hides the
            // indicator.
            setProgressVisibility(View.VISIBLE)
            fetchCountry(countryCode) { country ->
                etCountry.setText(country.name)
            }
            fetchStates(countryCode, { t -> showContactErrorDialog(throwable = t) },
            { states ->
                this.states = states ?: LinkedHashMap()
                // A null result becomes an empty map, so the state field falls back to free text.
                etState.setState()
                // Any restored code has now been applied once, and is cleared so later setState
                // calls use the tag or text.
                stateCode = null

                setProgressVisibility(View.GONE)
            })
        } else {
            // The country is unchanged, so the loaded states are kept and only the field is set up
            // again.
            etState.setState()
        }
    }

    /**
     * Sets up this field for the loaded states and shows stateKey in it. The default key is the
     * restored code, then the current tag, then the current text. county and stateKeyAlt give
     * extra text to match against.
     */
    fun EditText.setState(stateKey: String? = stateCode ?: (tag?.toString() ?: getTrimmedText()), county: String? = null, stateKeyAlt: String? = null) {
        // Only one mapping watcher may be attached, or the old and new ones would rewrite each
        // other's text.
        stateTextWatcher?.let { removeTextChangedListener(it) }

        // With a state list, the field is not typed into. Each text change is mapped to a code in
        // the tag, and the display text is rewritten.
        if (states.isNotEmpty()) {
            setFocusableAndClearFocus(false)
            isLongClickable = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

            // Splits names into words on spaces, with an optional comma in front.
            val splitRegex = ",? +".toRegex()

            // Primary strength compares base letters only, so "quebec" equals "Québec" and case
            // and accents are ignored.
            val ignoringCaseAndAccents = Collator.getInstance(getCurrentLocale())
            ignoringCaseAndAccents.decomposition = Collator.NO_DECOMPOSITION
            ignoringCaseAndAccents.strength = Collator.PRIMARY
            // For every change, the watcher detaches itself, decides on a tag and text, then
            // attaches itself again. Without that, its own setText would run it again.
            val newStateTextChangeListener = addAfterTextChangedListener { s ->
                val watcher = stateTextWatcher ?: return@addAfterTextChangedListener

                val text = s.toString()
                val words = text.split(splitRegex)
                removeTextChangedListener(watcher)
                // Exact codes match first. For example, the text "QC" gives tag "QC" and shows
                // that name and key through s1_s2_in_brackets.
                if (text.isNotEmpty() && text in states) {
                    tag = text
                    setText(R.string.s1_s2_in_brackets.getString(states.getValue(text), text))
                } else if (text.isNotEmpty()) {
                    // Match the full state name first, then, if a county was given, any capitalised word of it
                    val option = states.entries.firstOrNull { (_, value) ->
                        ignoringCaseAndAccents.equals(value, text)
                    } ?: if (county != null) {
                        states.entries.firstOrNull { (_, value) ->
                            value.split(splitRegex).any { word ->
                                word.getOrNull(0)?.isUpperCase() == true &&
                                        words.any { w ->
                                            w.getOrNull(0)?.isUpperCase() == true &&
                                                    ignoringCaseAndAccents.equals(word, w)
                                        }
                            }
                        }
                    } else null

                    // A state matched by name is stored as its code and shown like an exact match.
                    // Text that cannot be matched clears both the tag and the field.
                    if (option != null) {
                        val (optionKey, optionValue) = option
                        tag = optionKey
                        setText(R.string.s1_s2_in_brackets.getString(optionValue, optionKey))
                    } else {
                        tag = null
                        setText(null)
                    }
                } else {
                    tag = null
                    setText(null)
                }
                addTextChangedListener(watcher)
            }
            stateTextWatcher = newStateTextChangeListener

            // Candidates are tried in order until one sets the tag. For UK orders with an
            // alternative key, that key is tried, then county, then stateKey. Otherwise county is
            // tried, then stateKey. Each setText runs the watcher above.
            if (county != null) {
                if (stateKeyAlt != null && order.countryCode == Locale.UK.country) {
                    setText(stateKeyAlt)
                    if (tag == null)
                        setText(county)
                } else {
                    setText(county)
                }
                if (tag == null)
                    setText(stateKey)
            } else {
                setText(stateKey)
            }

            // Touching the field opens the state choice through this listener.
            setOnTouchListener(com.dorderio.app.activity.main.ActivityTouchListener(this@OrderPrintAddressActivity, this, 0))
        } else {
            // Without states, the field is an ordinary focusable text field for postal address
            // input, and its text is sent as the state.
            setFocusableAndClearFocus(true)
            isLongClickable = true
            inputType = InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        }
    }

    /**
     * Fills every input from an address, or from buildDefaultAddress when there is none. The
     * autocomplete field shows addressString when one is given, or else the address's own string.
     */
    fun setAddressFields(addressString: String? = null, address: Address? = this.address) {
        // Setting etAddress below would otherwise start a suggestion search for the text just
        // filled in.
        skipNextAutocomplete = true
        etAddress.setText(addressString ?: address?.addressString)
        val em = address ?: buildDefaultAddress()
        etCompanyName.setText(em.companyName)
        etFirstName.setText(em.firstName)
        etLastName.setText(em.lastName)
        etEmail.setText(em.email)
        etPhoneNumber.setText(em.phone)
        etFederalTaxId.setText(em.federalTaxId)
        etStateTaxId.setText(em.stateTaxId)
        etAddressLine1.setText(em.addressLine1)
        etAddressLine2.setText(em.addressLine2)
        etCity.setText(em.city)
        etState.setState(em.stateCode)
        etPostcode.setText(em.postcode)
        if (isBusinessOrder())
            em.country?.let(::setCountry)
        // The business switch is turned on only for a real address, and stays on once checked.
        // With defaults it is always reset to off.
        sBusiness.isChecked = address != null && (sBusiness.isChecked || em.isBusiness)
    }

    /**
     * Saves an address to the business address endpoint, then applies the saved copy to the order.
     * The inputs' contact and tax values are copied onto it first when they differ from the
     * current address.
     */
    fun updateAddressAndOrder(address: Address, formattedAddress: String? = null, continueWithOrder: Boolean = false) {
        etAddress.setAdapter(null)
        setProgressVisibility(View.VISIBLE)
        // Non-business orders always ship to the order's country, whatever the address says.
        if (!isBusinessOrder())
            address.country = order.countryCode
        if (isAddressChanged()) {
            address.companyName = etCompanyName.getTrimmedText()
            address.firstName = etFirstName.getTrimmedText()
            address.lastName = etLastName.getTrimmedText()
            address.email = etEmail.getTrimmedText()
            address.phone = etPhoneNumber.getTrimmedText()
            // Hidden tax fields are sent as null, so values from another country's rules are not
            // kept.
            address.federalTaxId = if (tilFederalTaxId.isVisible) etFederalTaxId.getTrimmedText() else null
            address.stateTaxId = if (tilStateTaxId.isVisible) etStateTaxId.getTrimmedText() else null
        }

        // An address with an id is updated with PUT. A new one is created with POST. The body is
        // read on failure too, so the 412 handling below can read the error text.
        FirestarterK<JSONObject>(
            this,
            if (address.id != null) "business/address/${address.id}" else "business/address",
            address.toJson().jsonToRequestBody(),
            ApiServer.baseUrl(),
            method = if (address.id != null) MethodType.PUT else MethodType.POST,
            readBodyOnFailure = true,
            callback = success@{ result ->
                val addressToSelect = if (result.status < 300)
                    // The server's copy, with its id, is what goes on to updateOrder.
                    result.result.toString().fromJson(object : TypeToken<Address>() {})
                else null

                if (addressToSelect != null) {
                    updateOrder(addressToSelect, formattedAddress, continueWithOrder)
                } else {
                    // A 412 whose error text ends with the state code that was sent, for a code in
                    // the loaded list, is treated as a rejected UK state code.
                    if (result.status == 412 &&
                        result.result != null &&
                        address.stateCode != null
                    ) {
                        val error = result.result!!.optString("error")
                        if (error.endsWith(address.stateCode!!) && address.stateCode!! in states) {
                            // The state code was rejected: keep only the UK nations and retry with the state name
                            val ukCodesOnly = setOf("ENG", "SCT", "WLS", "NIR")
                            // The old map is kept so the full name of the code can still be looked
                            // up after states has been narrowed.
                            val allStates = states
                            // From now on, only the four nations can be picked, keyed by the
                            // normalized form of their names.
                            states = allStates.filterKeys { it in ukCodesOnly }.mapKeys { it.value.normalizeKey() }

                            // For example, a rejected "SCT" is replaced by its name from the old
                            // map, and the same request is sent again.
                            if (address.stateCode!! in ukCodesOnly) {
                                address.stateCode = allStates.getValue(address.stateCode!!)

                                updateAddressAndOrder(address, formattedAddress, continueWithOrder)

                                return@success
                            }

                            // Any other rejected code sends the user to manual entry, with return
                            // blocked, to pick one of the remaining states.
                            setProgressVisibility(View.GONE)
                            showManualAddressEntry("workaround_for_incorrect_web_uk_state_codes", preventReturnToAutocomplete = true)
                            address.stateCode = null
                            etState?.setState(null)
                            etState?.setErrorRes(R.string.select_a_state)

                            return@success
                        }
                    }

                    // Network failures get the generic request error. Other statuses are logged
                    // with the address and reported as a contact error tagged with the status.
                    if (result.status.isNetworkErrorCode) {
                        setProgressVisibility(View.GONE)
                        showRequestError()
                    } else {
                        setProgressVisibility(View.GONE)
                        logWarning("${result.status} for address ${address.toJson()}")
                        showContactErrorDialog(
                            reason = "print_address_${result.status}",
                            throwable = Exception("${result.result ?: result.status} for address ${if (address.id != null) "update" else "creation"}")
                        )
                    }
                }
            }
        )
    }

    /**
     * Puts the order with the address applied, then refreshes this screen from the server's reply.
     * It goes on to shipping only when asked to and when the shipping options did not change.
     */
    fun updateOrder(address: Address, formattedAddress: String?, continueWithOrder: Boolean) {
        setProgressVisibility(View.VISIBLE)

        // The clone is what gets sent, so order itself changes only when the server's reply is
        // accepted.
        val updatedOrder = order.clone()
        applyAddressToOrder(updatedOrder, address)

        // The old options are compared as serialized JSON. They are taken only when a method is
        // already chosen, because nothing can continue without one.
        val oldShippingOptionsJson = if (shippingMethod != null)
            order.options?.shipping?.toJsonWithType(object : TypeToken<List<ShippingMethod>>() {})
        else null

        FirestarterK<JSONObject>(
            this,
            "business/print-order/${order.id}",
            updatedOrder.toApiJson().jsonToRequestBody(),
            ApiServer.baseUrl(),
            method = MethodType.PUT,
            callback = { result ->
                val orderToSelect = result.result.toString().fromJson(object : TypeToken<PrintOrder>() {})
                setProgressVisibility(View.GONE)
                if (orderToSelect != null) {
                    // The returned order replaces the local one, and the address becomes current
                    // only now. The fields are then refilled, which also skips an autocomplete
                    // search.
                    order = orderToSelect
                    this.address = address
                    setAddressFields(formattedAddress)
                    onOrderAddressChanged(address)

                    // Only continue when the shipping options did not change with the new address
                    if (continueWithOrder && oldShippingOptionsJson ==
                        orderToSelect.options?.shipping?.toJsonWithType(object : TypeToken<List<ShippingMethod>>() {})
                    )
                        // Changed options mean the chosen method may no longer apply, so the user
                        // stays on this screen.
                        proceedWithShippingMethod(address, shippingMethod!!)
                } else if (result.result != null) {
                    showContactErrorDialog(throwable = Exception("Unable to parse print order: ${result.result}"))
                } else {
                    showRequestError()
                }
            }
        )
    }

    class ResultListTypeToken : TypeToken<PrintOrder>()
    class ResultTypeToken : TypeToken<PrintOrder>()

    /**
     * Formats phone input as a plus sign followed by digits and single spaces. Input made of only
     * "+" becomes empty, so the user can delete the prefix.
     */
    class PhoneNumberFormatter(
        private val invalidCharacterRegex: Regex,
        private val spaceReductionRegex: Regex
    ) : (String) -> String {
        override fun invoke(s: String): String {
            // Every disallowed character becomes a space, runs of spaces become one space, and one
            // leading space is removed.
            var formatted = when (s) {
                "+" -> ""
                else -> spaceReductionRegex.replace(invalidCharacterRegex.replace(s, " "), " ").removePrefix(" ")
            }

            // Shorten the number until it holds no more than 15 digits
            while (formatted.count { it.isDigit() } > 15) {
                // Trailing characters are dropped, spaces included, so the last digits typed are
                // the ones removed.
                formatted = formatted.dropLast(1)
            }

            // The plus sign is added back only when something remains, so an empty field stays
            // empty.
            return if (formatted.isNotEmpty()) "+$formatted" else formatted
        }
    }

    /**
     * Delayed step of autocomplete. It starts a search only if the field still holds the query it
     * was created for.
     */
    class AutocompleteStarter(
        private val query: String,
        private val activity: OrderPrintAddressActivity
    ) : () -> Unit {
        override fun invoke() {
            // The text is compared trimmed, matching how the text listener built the query.
            if (query == activity.findViewById<AutoCompleteEditText>(R.id.etAddress).trimmedText) {
                activity.findViewById<View>(R.id.progressAutocomplete).setVisibilityOverridable(View.VISIBLE)

                // Leave room for the progress indicator at the end of the address field
                val etAddress: AutoCompleteTextView = activity.findViewById<AutoCompleteEditText>(R.id.etAddress)
                // The end padding becomes the indicator's width plus its end margin, so the text
                // does not run under the indicator. AutocompleteResponseHandler sets it back.
                etAddress.setPaddingRelative(
                    activity.findViewById<AutoCompleteEditText>(R.id.etAddress).paddingStart,
                    activity.findViewById<AutoCompleteEditText>(R.id.etAddress).paddingTop,
                    activity.findViewById<View>(R.id.progressAutocomplete).width +
                            ((activity.findViewById<View>(R.id.progressAutocomplete).layoutParams
                                    as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0),
                    activity.findViewById<AutoCompleteEditText>(R.id.etAddress).paddingBottom
                )

                // The request is built and sent off the main thread, because business orders may
                // need to read an asset.
                activity.doAsyncLogged(AutocompleteRequest(query, activity))
            }
        }
    }

    /**
     * Builds the suggestion request. Business orders are biased toward a location, and other
     * orders are limited to the order's country.
     */
    class AutocompleteRequest(
        private val query: String,
        private val activity: OrderPrintAddressActivity
    ) : (org.jetbrains.anko.AnkoAsyncContext<OrderPrintAddressActivity>) -> Unit {
        override fun invoke(bgContext: org.jetbrains.anko.AnkoAsyncContext<OrderPrintAddressActivity>) {
            val endpoint = StringBuilder("suggest.json?apiKey=YOUR_HERE_API_KEY&query=")
            // The query is URL-encoded. For example, "10 Main St" becomes "10+Main+St".
            endpoint.append(URLEncoder.encode(query, "utf-8"))

            // Business orders are not tied to one country, so results are ranked by nearness to a
            // point instead of filtered.
            if (activity.isBusinessOrder()) {
                // The point is worked out once, from the intent's country or the system locale,
                // using the bundled country centre list.
                if (activity.location == null) { // getCenterOfCountry
                    val countryCode = getIntentCountry(activity) ?: systemLocale.country
                    val context: Context? = bgContext.weakRef.get()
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

                    // The point comes from the country with a matching code. If the asset could
                    // not be read, or has no such code, it stays null.
                    activity.location = countries?.find { it.code == countryCode }?.let {
                        LatLng(it.lat, it.lon)
                    }

                    // Failure is logged and a fixed point is used, so the request below can still
                    // add the prox parameter.
                    if (activity.location == null) {
                        logError(Exception("Unable to get center of country $countryCode"))
                        activity.location = LatLng(37.09024, -95.712891)
                    }
                }

                endpoint.append("&prox=${activity.location!!.latitude},${activity.location!!.longitude}")
            } else {
                endpoint.append("&country=")
                // The filter wants an ISO 3166 alpha-3 code, so a two-letter code such as "GB" is
                // turned into "GBR" through Locale.
                endpoint.append(Locale("", activity.order.countryCode!!).isO3Country)
            }

            endpoint.append("&language=").append(currentLocale.language)

            // The request is sent only if the activity is still alive through the weak reference.
            bgContext.weakRef.get()?.let {
                FirestarterK(
                    it,
                    endpoint.toString(),
                    baseUrl = "https://autocomplete.geocoder.ls.hereapi.com/6.2/",
                    guest = true,
                    callback = AutocompleteResponseHandler(query, activity, bgContext)
                )
            }
        }
    }

    /**
     * Handles a suggestion reply. Replies for stale queries are ignored. Otherwise it clears the
     * loading layout, then shows, caches or falls back to manual entry.
     */
    class AutocompleteResponseHandler(
        private val query: String,
        private val activity: OrderPrintAddressActivity,
        private val bgContext: org.jetbrains.anko.AnkoAsyncContext<OrderPrintAddressActivity>
    ) : (NetworkResult<JSONObject>) -> Unit {
        override fun invoke(response: NetworkResult<JSONObject>) {
            // Ignore responses for queries that are no longer in the address field
            if (query == activity.findViewById<AutoCompleteEditText>(R.id.etAddress).trimmedText) {
                activity.findViewById<View>(R.id.progressAutocomplete).setVisibilityOverridable(View.GONE)
                // The end padding is set equal to the start padding, which undoes the room made
                // for the indicator.
                activity.findViewById<AutoCompleteEditText>(R.id.etAddress)
                    .setRightPadding(activity.findViewById<AutoCompleteEditText>(R.id.etAddress).paddingStart)

                val json = response.result

                val suggestionsJa = json?.optJSONArray("suggestions")

                val weakActivity = bgContext.weakRef.get()

                // A client error means autocomplete is not usable here. The typed text moves into
                // the first address line, and manual entry opens with return blocked.
                if (response.status in 400..499) {
                    logError(Exception("Here API autocomplete ${response.status}"))
                    activity.findViewById<TextInputEditText>(R.id.etAddressLine1).setText(query)
                    activity.showManualAddressEntry("autocomplete_${response.status}", true)
                    activity.findViewById<TextInputEditText>(R.id.etAddressLine1).requestFocus()
                } else if (suggestionsJa == null) {
                    // A reply without a suggestions array is shown as a request error.
                    weakActivity.showRequestError()
                } else if (weakActivity != null) {
                    try {
                        val suggestions = ArrayList<AddressSuggestion>()
                        // Each item is parsed with addressParser, which logs items that lack
                        // required keys and gives null for them.
                        suggestionsJa.mapJsonArrayTo(suggestions, addressParser)
                        weakActivity.autocompleteSuggestions = suggestions

                        // The key is built like the lookup keys in onCreateView. For example, a
                        // non-business search for "10 Main" in English is stored as "false-en_10
                        // Main".
                        Cache.addressSuggestionsByKey.put(
                            activity.isBusinessOrder().toString() +
                                    "-${currentLocale.language}_$query",
                            weakActivity.autocompleteSuggestions!!.toMutableList()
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

    /**
     * Applies the state at the chosen index. The code goes into the tag and the formatted name
     * into the text.
     */
    class StateSelectionHandler(
        private val stateEntries: List<Map.Entry<String, String>>,
        private val text: EditText,
        private val activity: OrderPrintAddressActivity,
    ) : (Int) -> Unit {
        override fun invoke(index: Int) {
            val (key, value) = stateEntries[index]

            text.tag = key

            // The text is set with the mapping watcher detached, because that watcher would
            // otherwise rematch the formatted text. Without a watcher, only the tag changes.
            activity.stateTextWatcher?.let { watcher ->
                text.removeTextChangedListener(watcher)
                text.setText(R.string.s1_s2_in_brackets.getString(value, key))
                text.addTextChangedListener(watcher)
            }
        }
    }

    /**
     * Text watcher form of the counter rule. Tagged fields get a limit of 0, and the counter is
     * shown only from the limit onward.
     */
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
            layout?.counterMaxLength = when {
                text.tag == null -> limit
                else -> 0
            }
            // For example, with a limit of 25, the counter appears when the 25th character is
            // typed, and never appears on a tagged field.
            layout?.isCounterEnabled = length >= limit && text.tag == null
        }
    }

    /**
     * Turns one suggestion JSON object into an AddressSuggestion. locationId and label are
     * required, and the fields of the nested address object are optional.
     */
    private object addressParser : (JSONObject) -> AddressSuggestion? {
        override fun invoke(joSuggestion: JSONObject): AddressSuggestion? =
            try {
                val jo = joSuggestion.optJSONObject("address")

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
                // A missing required key throws inside getString. It is logged with the whole
                // item, and null is returned instead of failing the list.
                logError(Exception("Unable to parse address $joSuggestion", e))
                null
            }
    }

    /**
     * Looks the view up again each time, with the same result as findViewById.
     */
    fun findCachedView(id: Int): View? = findViewById(id)

    companion object {
        const val NO_VALUE = 0
    }
}
