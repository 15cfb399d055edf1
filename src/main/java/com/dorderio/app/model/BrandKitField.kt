/*
 * Describes the profile fields a user can edit, each with a storage key, keyboard input type,
 * title and autofill hint, grouped under the keyless NAME and ADDRESS entries. getValue reads one
 * field from a user-details map and falls back to a user asset's default text; for a group it
 * builds the value from the group's parts. edit shows a dialog with one input per field, or one
 * per child for a group, and copies typed parts into composite inputs such as FULL_NAME. On submit
 * it checks required inputs and sends only changed values through updateUserDetails before running
 * the caller's callback. For a group, edit prefills from the cached user details rather than from
 * its currentValue argument.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.view.get
import app.model.TextAsset
import app.display.getDefaultPreferences
import app.display.getString
import app.display.str
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.containsCjk
import com.dorderio.app.utilities.getCountryCode
import com.dorderio.app.utilities.getSystemLocale
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.createAlertCompatBase
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateActivityLayout
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import app.callbacks2.Analytics
import com.dorderio.app.utilities.clearError
import com.dorderio.app.utilities.showError

/**
 * An empty key marks a group whose value is composed from its children. parent assigns a field to
 * a group. autoFilledBy lists the parts that fill a composite input in the edit dialog. canBeEmpty
 * is checked on submit.
 */
enum class BrandKitField(val key: String = "",
                         private val inputFlags: Int = 0,
                         private val titleId: Int? = null,
                         private val autoFillHint: String? = null,
                         val parent: BrandKitField? = null,
                         private val autoFilledBy: List<BrandKitField>? = null,
                         private val canBeEmpty: Boolean = true,
                         private val staticTitle: String? = null) {

    // People
    NAME(titleId = R.string.name),
    FIRST_NAME("first_name", InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME, R.string.first_name, autoFillHint = "personGivenName", parent = NAME),
    MIDDLE_NAME("middle_name", InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME, R.string.middle_name, autoFillHint = "personMiddleName", parent = NAME),
    LAST_NAME("last_name", InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME, R.string.last_name, autoFillHint = "personFamilyName", parent = NAME),
    /**
     * In the dialog, FULL_NAME is rebuilt from the three name parts while it is marked
     * auto-fillable, and it must not be submitted empty.
     */
    FULL_NAME("full_name", InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME, R.string.full_name, autoFillHint = "personName", parent = NAME,
            autoFilledBy = listOf(FIRST_NAME, MIDDLE_NAME, LAST_NAME), canBeEmpty = false),

    // Address
    ADDRESS(titleId = R.string.address),
    STREET("street", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, R.string.street_address, autoFillHint = "streetAddress", parent = ADDRESS),
    CITY("city", InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, R.string.city, autoFillHint = "addressLocality", parent = ADDRESS),
    STATE("state", InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, R.string.state, autoFillHint = "addressRegion", parent = ADDRESS),
    POSTCODE("postcode", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, com.stripe.android.R.string.acc_label_zip, autoFillHint = "postalCode", parent = ADDRESS),
    COUNTRY("country", InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, R.string.country, autoFillHint = "addressCountry", parent = ADDRESS) {
        override val defaultValue
            get() = getCountryCode().let { countryCode ->
                if (countryCode != null) {
                    // "AP" gets a fixed label. Any other code is upper-cased and shown as a
                    // country name in the default locale, e.g. "de" becomes "Germany" under an
                    // English locale.
                    if (countryCode == "AP")
                        "Asia/Pacific Region"
                    else
                        Locale("", countryCode.toUpperCaseUs()).displayCountry
                } else {
                    // With no country code, the system locale's country name is used. It is empty
                    // if that locale names no country.
                    getSystemLocale().displayCountry
                }
            }
    },
    ADDRESS_LINE_1("address_line_1", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, R.string.address_line_1, autoFillHint = "streetAddress", parent = ADDRESS,
            autoFilledBy = listOf(STREET), canBeEmpty = false),
    /**
     * The dialog joins the parts with spaces and collapses gaps, e.g. city "Springfield", empty
     * state and postcode "12345" give "Springfield 12345".
     */
    ADDRESS_LINE_2("address_line_2", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, R.string.address_line_2, autoFillHint = "extendedAddress", parent = ADDRESS,
            autoFilledBy = listOf(CITY, STATE, POSTCODE), canBeEmpty = false),

    // Contact
    EMAIL("email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, R.string.e_mail, autoFillHint = "emailAddress") {
        // EMAIL is prefilled from the stored "user_email" preference.
        override val defaultValue
            get() = getDefaultPreferences().str("user_email")
    },
    PHONE("phone", InputType.TYPE_CLASS_PHONE, R.string.phone_number, autoFillHint = "phoneNumber"),
    MOBILE("mobile", InputType.TYPE_CLASS_PHONE, R.string.mobile_number, autoFillHint = "phoneNumberDevice"),
    WEBSITE("website", InputType.TYPE_TEXT_VARIATION_URI, R.string.website_url),

    // Social
    INSTAGRAM("instagram", InputType.TYPE_TEXT_VARIATION_URI, R.string.instagram),
    FACEBOOK("facebook", InputType.TYPE_TEXT_VARIATION_URI, R.string.facebook),
    TWITTER("twitter", InputType.TYPE_TEXT_VARIATION_URI, R.string.twitter),
    LINKEDIN("linkedin", InputType.TYPE_TEXT_VARIATION_URI, staticTitle = App.LINKEDIN.title),
    YOUTUBE("company_youtube", InputType.TYPE_TEXT_VARIATION_URI, staticTitle = App.YOUTUBE.title),

    // More
    JOB_TITLE("occupation", InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.string.job_title),
    ABOUT_ME("bio", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.about_me),
    SLOGAN_SHORT("slogan_short", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.tagline),
    SLOGAN_MEDIUM("slogan_medium", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, R.string.slogan),
    SLOGAN_LONG("slogan_long", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.vision)
    ;

    /**
     * Children come back in declaration order. getValue's join and the dialog's input order depend
     * on this, and it also puts each composite after its parts.
     */
    val childFields
        get() = BrandKitField.values().filter { it.parent == this }

    /**
     * Only read by edit, and only when the caller passes a null currentValue.
     */
    open val defaultValue: String? = null

    /**
     * A resource title wins over staticTitle. The empty string appears only if neither is set.
     */
    val title
        get() = titleId?.let(::getString) ?: staticTitle ?: ""

    /**
     * This is null when no user details are cached.
     */
    val cachedValue
        get() = Cache.getUserDetails()?.let { getValue(it) }

    /**
     * Among the entries shown, only NAME and ADDRESS have no key.
     */
    val hasNoKey
        get() = key.isEmpty()

    /**
     * Returns null rather than an empty composed value. A keyed field with an empty first stored
     * value returns "" without trying the asset fallback.
     */
    fun getValue(userDetails: Map<String, Collection<String>>): String? {
        if (hasNoKey) {
            val result = StringBuilder()

            if (this === NAME) {
                result.append(FULL_NAME.getValue(userDetails) ?: "")

                // The parts are used only when FULL_NAME yields nothing.
                if (result.isEmpty()) {
                    val lastName = LAST_NAME.getValue(userDetails)
                    // A CJK last name puts the family name first, e.g. last "王", first "小明" gives
                    // "王 小明".
                    val sequence =
                        if (lastName != null && lastName.containsCjk()) childFields.reversed() else
                            childFields
                    sequence
                        .asSequence()
                        .filter { it !== FULL_NAME }
                        .forEach { child ->
                            if (child.getValue(userDetails)?.isNotEmpty() == true) {
                                result.append(child.getValue(userDetails))
                                // Every appended part gets a trailing space, e.g. "Ann Lee ". The
                                // removeSuffix below strips the last one.
                                if (result.isNotEmpty())
                                    result.append(' ')
                            }
                        }
                }
            } else if (this === ADDRESS) {
                result.append(ADDRESS_LINE_1.getValue(userDetails) ?: "")

                if (result.isNotEmpty())
                    result.append('\n')

                result.append(ADDRESS_LINE_2.getValue(userDetails) ?: "")
            }

            result.toString().removeSuffix(" ").let {
                if (it.isNotEmpty())
                    return it
            }
        } else {
            // Only the first stored value for the key is used.
            userDetails[key]?.firstOrNull()?.let { return it }

            // If there is no stored value, the field falls back to the default text of the
            // matching USER_ASSETS text asset. An empty default becomes null.
            BrandKitContext.USER_ASSETS.let { context ->
                (context.findContent(key)?.resolveAsset(context) as TextAsset?).let {
                    it?.defaultContent
                }
            }?.let { return it.nullIfEmpty() }
        }

        return null
    }

    /**
     * This is a member extension, so callers need both an Activity and a BrandKitField in scope.
     * andDo runs only after a non-empty update's completion callback.
     */
    fun Activity.edit(currentValue: String?, andDo: () -> Unit) {
        val fields = if (hasNoKey) childFields else listOf(this@BrandKitField)
        // A group ignores currentValue for prefill and uses each child's cached value.
        val currentValues =
            if (hasNoKey) fields.map { it.cachedValue } else listOf(currentValue)
        val rootView = inflateActivityLayout(R.layout.dialog_edit_field)

        val llContent = rootView.findViewById<ViewGroup>(R.id.llContent)
        val progress = rootView.findViewById<View>(R.id.progressMain)
        val inputs = mutableListOf<EditText>()

        // Each inflated item is attached to llContent, so llContent[i] below is the
        // TextInputLayout for fields[i].
        repeat(fields.size) { llContent.inflateLayout(R.layout.item_field, true) }

        fields.forEachIndexed { i, field ->
            val fieldTriggeredByAChild = if (field.parent != null) BrandKitField.values().find {
                it.autoFilledBy?.contains(field) == true
            } else null

            val layout = llContent[i] as TextInputLayout
            layout.editText!!.apply {
                brandKit.fieldList.button.set(this, field.key)

                // Fall back to the text class when no input class is set
                val inputFlags = field.inputFlags.let {
                    // Example: EMAIL's variation 0x20 has no class bits, so it becomes 0x21 with
                    // TYPE_CLASS_TEXT. PHONE's TYPE_CLASS_PHONE is kept as is.
                    if ((it and 7) > 0)
                        it
                    else
                        it or InputType.TYPE_CLASS_TEXT
                }
                inputType = inputFlags

                // Autofill hints can only be set on API 26 and later.
                if (field.autoFillHint != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    setAutofillHints(field.autoFillHint)

                // Only the last input gets the Done action, and that action submits below.
                if (i == fields.lastIndex)
                    imeOptions = EditorInfo.IME_ACTION_DONE

                layout.hint = field.title
                // A field's default shows only when it has no current value and the caller passed
                // null. An untouched default then differs from the null old value and is sent on
                // submit.
                setText(currentValues[i] ?: if (currentValue == null) field.defaultValue else null)

                // A true tag marks a field that may still be filled in from its parts
                if (field.autoFilledBy != null) {
                    // A composite that starts with text keeps a null tag, so it is never
                    // auto-filled unless the user clears it.
                    if (trimmedText.isEmpty())
                        tag = true

                    // Typing into a composite sets its tag to null, which stops auto-fill, and
                    // clearing it sets the tag back to true. A false tag means a child is writing,
                    // so the tag is left alone.
                    addOnTextChangedListener { sequence, _, _, _ ->
                        if (tag != false)
                            tag = if (sequence.isNotEmpty()) null else true
                    }
                }

                // This listener is attached before the composite's input exists. It only fires on
                // later edits, once the loop has filled inputs.
                if (fieldTriggeredByAChild != null) addOnTextChangedListener { sequence, _, _, _ ->
                    with(inputs[fields.indexOf(fieldTriggeredByAChild)]) {
                        if (tag == true) {
                            // Setting false first makes the composite's own listener ignore the
                            // setText below. Setting true afterwards keeps auto-fill going for the
                            // next keystroke.
                            tag = false

                            // Here the reversal depends on whether the text just typed contains
                            // CJK, unlike getValue, which checks the stored last name.
                            val autoFilledBy = if (fieldTriggeredByAChild === FULL_NAME && sequence.toString().containsCjk())
                                fieldTriggeredByAChild.autoFilledBy!!.reversed()
                            else
                                fieldTriggeredByAChild.autoFilledBy!!

                            // The changed child contributes the new sequence. Other parts
                            // contribute their trimmed text, and empty parts leave double spaces
                            // that the regex collapses.
                            setText(autoFilledBy.joinToString(separator = " ") {
                                val input = inputs[fields.indexOf(it)]

                                if (input === this@apply)
                                    sequence.toString()
                                else
                                    input.trimmedText
                            }.replace("  +".toRegex(), " ").trim())

                            tag = true
                        }
                    }
                }

                inputs.add(this)
            }
        }

        // changes holds one slot per input, index-aligned with fields. A null slot means nothing
        // is sent for that field.
        val changes = mutableListOf<String?>()
        // The empty button handlers only create the buttons. The positive click listener is
        // replaced after show so that OK no longer dismisses the dialog by itself.
        val d = createAlertCompatBase {
            customView = rootView

            positiveButton(android.R.string.ok) {}
            negativeButton(android.R.string.cancel) {}
        }.showAlertWithButtonDescriptions()

        // Reusable from both OK and the Done action. It clears errors first so each attempt starts
        // fresh.
        fun submit() {
            changes.clear()

            var error = false

            // Every input is checked without stopping early, so each empty required field shows
            // its own error.
            inputs.forEachIndexed { i, eds ->
                eds.clearError()
                val old = currentValues[i]
                val text = eds.trimmedText
                val change =
                    if (text.isEmpty() && !fields[i].canBeEmpty) {
                        eds.showError(R.string.must_not_be_empty)
                        error = true
                        false
                    } else text != old
                changes += (if (change) {
                    if (text.isEmpty())
                        if (old.isNullOrEmpty()) null else text // An empty value is only sent when it clears an existing one
                    else
                        text
                } else null)
            }

            if (!error) {
                progress.setVisibilityOverridable(View.VISIBLE)

                // Pairs each change with its child's key, so a group never sends its own empty
                // key.
                val nonNullChanges = changes.mapIndexedNotNull { i, change ->
                    change?.let { fields[i].key to change }
                }

                if (nonNullChanges.isNotEmpty()) {
                    // The onResult lambda hides the progress indicator. The trailing callback logs
                    // one analytics event per changed key, then dismisses and calls andDo.
                    updateUserDetails(
                        *nonNullChanges.toTypedArray(),
                        onResult = { _ ->
                            progress.setVisibilityOverridable(View.GONE)
                            true
                        }
                    ) {
                        nonNullChanges.forEach { (key, _) ->
                            Analytics.logSimpleEvent(key)
                        }

                        d?.dismissSafely()
                        andDo()
                    }
                } else {
                    // With nothing changed, the dialog closes without an update and without
                    // calling andDo.
                    progress.setVisibilityOverridable(View.GONE)
                    d?.dismissSafely()
                }
            }
        }

        // Pressing Done on the last input submits just like OK.
        inputs.last().onImeAction {
            submit()
        }

        d?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            submit()
        }
    }

    companion object

}
