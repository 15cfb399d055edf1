/*
 * Lets a signed-in user edit their profile: first and last name, description, email, password,
 * language, country and profile picture. On creation the fields are filled from cached details,
 * and then refreshed with a server fetch. A new picture goes through a chooser (request 99) and a
 * square crop (request 203), and the result is kept only as a local URI. The back or IME action
 * validates the form. It then uploads any pending picture to S3, confirms the upload with the
 * server, and sends the changed details. Several steps share profilePictureUri, userDetailsLoaded
 * and the progress dialog's dismiss listener. If details are not loaded yet, the update paths
 * first refetch with updateFlow = true, and that fetch re-enters the upload step.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchLanguageWithDefaults
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.forwardActivityResult
import com.dorderio.app.utilities.getAppLocale
import com.dorderio.app.utilities.getCountryCode
import com.dorderio.app.utilities.getHashedPassword
import com.dorderio.app.utilities.getLanguageCode
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.joinFullName
import com.dorderio.app.utilities.postLocale
import com.dorderio.app.utilities.postsCountryAlways
import com.dorderio.app.utilities.postsLanguageAlways
import com.dorderio.app.utilities.postsLocaleAlways
import com.dorderio.app.utilities.prefsEditor
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.editProfile
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.unregisterFbCallback
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.MediaProvider
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.lacksPermission
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadUri
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.setProgressValue
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import com.facebook.CallbackManager
import com.google.android.material.textfield.TextInputLayout
import com.onesignal.OneSignal
import com.theartofdev.edmodo.cropper.CropImage
import app.callbacks2.AppConfig
import app.callbacks2.OneSignalTagUpdater
import de.greenrobot.event.EventBus
import app.display.formattedString
import app.display.getBooleanValue
import app.display.getStringValue
import app.display.putStringValue
import app.display.string
import com.dorderio.app.utilities.userPrefs
import app.network.NetworkResult
import okhttp3.FormBody
import org.json.JSONObject
import app.display.localised
import app.core.logException
import app.core.md5
import com.dorderio.app.utilities.removeErrors
import com.dorderio.app.utilities.showErrorTil
import com.dorderio.app.utilities.showErrorTip
import java.io.File
import java.net.URL

/**
 * Screen whose toolbar back action doubles as the save action; picker and crop results come back
 * through onActivityResult, and language and country picks arrive as events.
 */
class EditProfileActivity : ToolbarActivity() {

    /**
     * Views looked up by id, so that the many findViewCached calls below skip repeated tree
     * searches.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Returns the cached view, or else searches with findViewById; only non-null results are
     * stored, so an id that is missing is searched again on every call.
     */
    private fun findViewCached(id: Int): View? {
        val view = viewCache[id]
        if (view != null) return view
        val found = findViewById<View>(id)
        if (found != null) viewCache[id] = found
        return found
    }

    override val layoutId = R.layout.activity_edit_profile

    /**
     * Set only when a crop succeeds (request 203) and saved across recreation; a non-null value
     * means a new picture is waiting to be uploaded on save.
     */
    private var profilePictureUri: Uri? = null
    /**
     * Becomes true only after a server fetch returns details; while it is false, both update paths
     * refetch before sending anything.
     */
    private var userDetailsLoaded = false

    /**
     * Hands each input view to the matching slot of editProfile, with the cast types matching the
     * layout's views.
     */
    override fun onRestoreState(savedInstanceState: Bundle?) {
        editProfile.button.chooseProfilePicture.set(findViewCached(R.id.bProfilePicture) as CardView)
        editProfile.textField.firstName.set(findViewCached(R.id.etFirstName) as TextInputEditText)
        editProfile.textField.lastName.set(findViewCached(R.id.etLastName) as TextInputEditText)
        editProfile.textField.aboutYou.set(findViewCached(R.id.etDesc) as TextInputEditText)
        editProfile.textField.language.set(findViewCached(R.id.etLanguage) as TextInputEditText)
        editProfile.textField.country.set(findViewCached(R.id.etCountry) as TextInputEditText)
        editProfile.textField.email.set(findViewCached(R.id.etEmail) as TextInputEditText)
        editProfile.textField.password.set(findViewCached(R.id.etPassword) as TextInputEditText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.edit_profile)

        // Restored before populateFields runs, so a cropped picture that was not yet uploaded
        // still shows after rotation.
        profilePictureUri = savedInstanceState?.getParcelable("PROFILE_PICTURE")

        // Fills the form at once from cached details, which may be null; the fetch at the end of
        // onCreate overwrites the fields when it returns.
        populateFields(Cache.getUserDetails())

        (findViewCached(R.id.bProfilePicture) as CardView).setOnClickListener {
            // Permission is asked first only on devices with a camera; the result, request 5001,
            // reopens the picker in onRequestPermissionsResult, and every other case goes straight
            // to the picker.
            if (packageManager.hasSystemFeature("android.hardware.camera.any") && lacksPermission("android.permission.CAMERA"))
                ActivityCompat.requestPermissions(this, arrayOf("android.permission.CAMERA"), 5001)
            else
                pickProfilePicture()
        }

        (findViewCached(R.id.etLanguage) as TextInputEditText).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP)
                // Consumes every touch by returning true, so taps never start text editing; a
                // finger lift opens the picker, whose choice comes back through onEventMainThread.
                LanguagesActivity.start(this)
            true
        }

        (findViewCached(R.id.etCountry) as TextInputEditText).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP)
                CountriesActivity.start(this)
            true
        }

        (findViewCached(R.id.etPassword) as TextInputEditText).onImeAction {
            // Finishing input on the new-password field runs the same validate-and-save path as
            // the toolbar back action.
            handleScreenBack()
        }

        // For accounts with no stored password but a Google or Facebook token, the
        // current-password field is hidden. Because of that, the checks in handleScreenBack and
        // updateUserDetails treat the current password as not needed.
        if (
                userPrefs().getStringValue("password").isEmpty() &&
                (userPrefs().getStringValue("userProfileKeyGoogleToken").isNotEmpty() || userPrefs().getStringValue("userProfileKeyFacebookToken").isNotEmpty())
        ) {
            (findViewCached(R.id.tilCurrentPassword) as TextInputLayout).visibility = View.GONE
            (findViewCached(R.id.tilPassword) as TextInputLayout).hint = string(R.string.password)
        }

        // Background refresh; with updateFlow false, the progress dialog is left alone and no
        // upload follows.
        fetchUserDetails(false)
    }

    /**
     * The first onError call only shows a toast and sets this flag; every later call shows the
     * support dialog.
     */
    private var errorShown = false

    /**
     * Fetches fresh details and fills the form; with updateFlow true it also closes the loading
     * dialog and continues the save.
     */
    private fun fetchUserDetails(updateFlow: Boolean) {
        fetchUserDetails { _, userDetails ->
            if (updateFlow) progressDialog?.setOnDismissListener(null)

            // In the update flow the dismiss listener is cleared before dismissProgress2, so
            // closing the dialog in code does not finish the activity; the rest runs only when
            // that call reports the dialog was dismissed.
            if (!updateFlow || dismissProgress2()) {
                if (userDetails != null) {
                    populateFields(userDetails)
                    userDetailsLoaded = true

                    // Either code may be null; a null code clears its field instead of fetching a
                    // name, and the field is re-enabled in both cases.
                    val newLanguageCodeToPost = getLanguageCode()
                    val newCountryCodeToPost = getCountryCode()

                    if (newLanguageCodeToPost != null)
                        fetchLanguageWithDefaults(newLanguageCodeToPost) { language ->
                            (findViewCached(R.id.etLanguage) as TextInputEditText).setText(language.nativeName)
                            (findViewCached(R.id.etLanguage) as TextInputEditText).setEnabled(true)
                        }
                    else {
                        (findViewCached(R.id.etLanguage) as TextInputEditText).setText(null)
                        (findViewCached(R.id.etLanguage) as TextInputEditText).setEnabled(true)
                    }

                    if (newCountryCodeToPost != null)
                        fetchCountry(newCountryCodeToPost) { country ->
                            (findViewCached(R.id.etCountry) as TextInputEditText).setText(country.name)
                            (findViewCached(R.id.etCountry) as TextInputEditText).setEnabled(true)
                        }
                    else {
                        (findViewCached(R.id.etCountry) as TextInputEditText).setText(null)
                        (findViewCached(R.id.etCountry) as TextInputEditText).setEnabled(true)
                    }

                    // Posts the current codes, which may be null, after every successful fetch.
                    postLocale(newLanguageCodeToPost, newCountryCodeToPost)

                    if (updateFlow)
                        // userDetailsLoaded is now true, so this call goes straight to the upload
                        // or update branch and does not loop back to another fetch.
                        uploadProfilePictureAndUpdateUserDetails()
                } else {
                    (findViewCached(R.id.etLanguage) as TextInputEditText).setEnabled(false)
                    (findViewCached(R.id.etCountry) as TextInputEditText).setEnabled(false)
                    (findViewCached(R.id.etLanguage) as TextInputEditText).setText(null)
                    (findViewCached(R.id.etCountry) as TextInputEditText).setText(null)
                    // On a failed fetch the two pickers are disabled and emptied, so no language
                    // or country can be chosen without loaded details.
                    showRequestError()
                }
            }
        }
    }

    /**
     * Dismissing the dialog finishes the screen. Callers attach this while work runs and clear it
     * before they dismiss the dialog in code, so only a user dismissal closes the activity.
     */
    private fun createDismissListener() = DialogInterface.OnDismissListener { finish() }

    /**
     * All arguments are optional; a null message falls back to terrible_failure.
     */
    private fun onError(result: NetworkResult<*>? = null,
                        message: Int? = null,
                        reasonSuffix: String? = null) {
        // Shows an alert with a cancel button that finishes the screen and a button that contacts
        // support; the alert tags its positive button with feedback.button.contact.key.
        if (errorShown) {
            alertCompat(
                    formattedString(R.string.please_try_again_later_or_contact_support_at_s, string(R.string.support_at_app_com)),
                    string(message ?: R.string.terrible_failure)
            ) {
                negativeButton(android.R.string.cancel) {
                    createDismissListener().onDismiss(null)
                }
                neutralPressed(formattedString(R.string.contact_s, AppConfig.supportContact())) {
                    // The support reason is built from the suffix and status. For example,
                    // reasonSuffix "picture_resize" with status 500 gives
                    // "update_profile_picture_resize_500", and no result and no suffix give just
                    // "update_profile".
                    contactSupport { json ->
                        json.put("reason", "update_profile${
                            reasonSuffix?.let { "_$it" }.orEmpty()
                        }${
                            result?.let { "_" + it.status }.orEmpty()
                        }")
                        // The raw HTTP status and body are attached only when a network result was
                        // passed in.
                        if (result != null)
                            json.put("http_status", result.status).put("http_result", result.result)
                    }
                    finish()
                }
            }.showAlertWithButtonDescriptions(positiveContentDescription = feedback.button.contact.key)
        } else {
            errorShown = true

            iToastRes(message ?: R.string.terrible_failure)
        }
    }

    /**
     * Public entry that opens the same chooser as tapping the picture card.
     */
    fun openCamera() = pickProfilePicture()

    /**
     * Camera intents are offered only on a device with a camera and a granted camera permission;
     * otherwise only gallery picking is offered.
     */
    private fun pickProfilePicture() {
        val cameraIntents: Collection<Intent> =
                if (packageManager.hasSystemFeature("android.hardware.camera.any") && !lacksPermission("android.permission.CAMERA")) {
                    // Above API 29 a single capture intent is used; on lower versions there is one
                    // capture intent per resolved camera activity, each pinned to that activity's
                    // component and package.
                    if (Build.VERSION.SDK_INT > 29)
                        listOf(ImageProvider.createCaptureIntent())
                    else
                        packageManager.queryIntentActivities(Intent("android.media.action.IMAGE_CAPTURE"), 0).map { info ->
                            ImageProvider.createCaptureIntent()
                                    .setComponent(ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                                    .setPackage(info.activityInfo.packageName)
                        }
                } else
                    emptyList()

        // With camera options, the system chooser wraps the gallery pick intent and lists the
        // cameras as initial intents; without them, MediaProvider builds the chooser.
        val intent = if (cameraIntents.isNotEmpty())
            Intent.createChooser(ImageProvider.createPickIntent(false), string(R.string.complete_action_using))
                    .putExtra("android.intent.extra.INITIAL_INTENTS", cameraIntents.toTypedArray<Parcelable>())
        else
            MediaProvider.createChooser(ImageProvider.createPickIntent(false), this, R.string.complete_action_using)

        // Request code 99 is handled in onActivityResult, which passes the image on to cropping.
        startActivityForResult(intent, 99)
    }

    /**
     * The picture comes from the pending crop URI first, then from the stored profile_picture
     * path; with neither, the ImageView is left as it is.
     */
    private fun populateFields(userDetails: Map<String, Collection<String>>?) {
        profilePictureUri?.let { uri ->
            loadUri(uri).fit().centerCrop().into(findViewCached(R.id.ivProfilePicture) as ImageView)
        } ?: run {
            // Each text field takes the first value of its key in the details map. First name
            // falls back to the stored username; last name and description become empty when
            // absent.
            if (userPrefs().getStringValue("profile_picture").isNotEmpty())
                loadPath(userPrefs().getStringValue("profile_picture")).fit().centerCrop().into(findViewCached(R.id.ivProfilePicture) as ImageView)
        }

        (findViewCached(R.id.etFirstName) as TextInputEditText).setText(userDetails?.get(BrandKitField.FIRST_NAME.key)?.firstOrNull()
                ?: userPrefs().getStringValue("username"))

        (findViewCached(R.id.etLastName) as TextInputEditText).setText(userDetails?.get(BrandKitField.LAST_NAME.key)?.firstOrNull())

        (findViewCached(R.id.etDesc) as TextInputEditText).setText(userDetails?.get(BrandKitField.ABOUT_ME.key)?.firstOrNull())

        (findViewCached(R.id.etEmail) as TextInputEditText).setText(userPrefs().getStringValue("user_email"))

        (findViewCached(R.id.etLanguage) as TextInputEditText).tag = getLanguageCode()
        (findViewCached(R.id.etCountry) as TextInputEditText).tag = getCountryCode()
    }

    /**
     * Has three outcomes. A pending picture with details not loaded triggers a refetch first. A
     * pending picture with details loaded is uploaded, then its success is reported before
     * updating. With no pending picture, only the details are updated.
     */
    private fun uploadProfilePictureAndUpdateUserDetails() {
        val uri = profilePictureUri

        // The loading dialog finishes the screen if the user dismisses it; fetchUserDetails(true)
        // clears that listener and calls back here once details arrive.
        if (uri != null && !userDetailsLoaded) {
            showProgress(R.string.loading)
            progressDialog?.setOnDismissListener(createDismissListener())
            fetchUserDetails(true)
        } else
            if (uri != null) {
                showProgress(R.string.updating)
                val onDismiss = createDismissListener()
                progressDialog?.setOnDismissListener(onDismiss)

                // The URI string is parsed as a URL and converted to a File, so this needs a
                // file-scheme URI such as the crop output.
                uploadFileToS3(File(URL(profilePictureUri.toString()).toURI()),
                        "original", false, "jpg",
                        bucket = "uploads.example", bucketIdent = "virginia",
                        progress = { progress ->
                            val isProgressShown = isProgressShowing()
                            if (isProgressShown)
                                runAfterDelay {
                                    // Checked again after the delay, since the dialog may have
                                    // been dismissed meanwhile. showProgress switches the dialog
                                    // to determinate, and the fraction becomes a percent, for
                                    // example 0.42 gives 42. The finishing listener is reattached
                                    // each time.
                                    if (isProgressShowing()) {
                                        try {
                                            showProgress(R.string.updating, indeterminate = false)
                                            progressDialog?.setProgressValue((progress * 100).toInt())
                                            progressDialog?.setOnDismissListener(onDismiss)
                                        } catch (e: Throwable) {
                                            // Failures while redrawing the dialog are logged and
                                            // do not stop the upload.
                                            logException(6, e)
                                        }
                                    }
                                }
                            isProgressShown
                        }
                ) { state, url, key, _ ->
                    progressDialog?.setOnDismissListener(null)

                    // Results are ignored once the dialog is gone, since a user dismissal has
                    // already started finishing the screen.
                    if (isProgressShowing()) {
                        when (state) {
                            // The uploaded key is reported to upload/success; only a true
                            // "success" stores the URL as profile_picture and continues to
                            // updateUserDetails with it.
                            FileUpload.COMPLETED -> {
                                val formBody = FormBody.Builder()
                                        .add("type", "profile")
                                        .add("bucket", "uploads.example")
                                        .add("key", key)
                                        .build()

                                FirestarterK<JSONObject>(this, "upload/success", formBody) { result ->
                                    if (result.result?.getBoolean("success") == true) {
                                        userPrefs().putStringValue("profile_picture", url)
                                        updateUserDetails(url)
                                    } else if (dismissProgress2()) {
                                        onError(result, R.string.failed_to_load_image, "picture_resize")
                                    }
                                }
                            }
                            FileUpload.FAILED ->
                                if (dismissProgress2())
                                    onError(message = R.string.failed_to_load_image, reasonSuffix = "picture_upload")
                            // The listener was cleared above, so a canceled upload closes the
                            // dialog but keeps the screen open.
                            FileUpload.CANCELED ->
                                dismissProgress()
                            else -> {
                            }
                        }
                    }
                }
            } else
                updateUserDetails(null)
    }

    /**
     * Doubles as save: runs validation and returns true to consume the back action, even when
     * fields are invalid and the user stays to fix them.
     */
    override fun handleScreenBack(): Boolean {
        if (!super.handleScreenBack()) {
            // With fragments on the back stack, returns false and leaves those entries to the
            // caller.
            if (supportFragmentManager.backStackEntryCount > 0)
                return false

            // Clears old errors first, then checks every field without stopping at the first
            // failure, so all problems show at once.
            listOf(
                    findViewCached(R.id.etFirstName),
                    findViewCached(R.id.etLastName),
                    findViewCached(R.id.etEmail),
                    findViewCached(R.id.etCurrentPassword),
                    findViewCached(R.id.etPassword)
            ).forEach {
                (it as TextInputEditText).removeErrors()
            }

            var invalid = false

            val firstName = (findViewCached(R.id.etFirstName) as TextInputEditText).trimmedText

            if (firstName.isEmpty()) {
                (findViewCached(R.id.etFirstName) as TextInputEditText).showErrorTil(R.string.please_enter_a_first_name)
                invalid = true
            }

            val lastName = (findViewCached(R.id.etLastName) as TextInputEditText).trimmedText

            // An empty last name is rejected only when the cached details already hold a non-empty
            // one. For example, a cached "" lets the field stay empty.
            if (lastName.isEmpty() && Cache.getUserDetails()?.get(BrandKitField.LAST_NAME.key)?.firstOrNull()?.isNotEmpty() == true) {
                (findViewCached(R.id.etLastName) as TextInputEditText).showErrorTil(R.string.please_enter_a_last_name)
                invalid = true
            }

            val email = (findViewCached(R.id.etEmail) as TextInputEditText).trimmedText

            if (!email.isValidEmail()) {
                (findViewCached(R.id.etEmail) as TextInputEditText).showErrorTil(R.string.please_enter_a_valid_email_address)
                invalid = true
            }

            val passwordNew = (findViewCached(R.id.etPassword) as TextInputEditText).trimmedText

            // The current password is checked only when a new one is typed and the field is shown.
            // The entry matches when it equals the stored hashed value either as typed or after
            // md5.
            if (passwordNew.isNotEmpty() && (findViewCached(R.id.tilCurrentPassword) as TextInputLayout).visibility == View.VISIBLE) {
                val passwordCurrent = (findViewCached(R.id.etCurrentPassword) as TextInputEditText).trimmedText
                val hashed = getHashedPassword()

                if (passwordCurrent.isEmpty()) {
                    (findViewCached(R.id.etCurrentPassword) as TextInputEditText).showErrorTil(R.string.please_enter_password)
                    invalid = true
                } else if (hashed != passwordCurrent && hashed != passwordCurrent.md5) {
                    (findViewCached(R.id.etCurrentPassword) as TextInputEditText).showErrorTil(R.string.incorrect_password)
                    invalid = true
                }
            }

            // An empty new password means keep the old one; otherwise at least 8 characters are
            // needed, so "abc1234" with 7 fails.
            if (passwordNew.isNotEmpty() && passwordNew.length < 8) {
                (findViewCached(R.id.etPassword) as TextInputEditText).showErrorTip(
                        formattedString(R.string.at_least_d_characters, 8).localised(getAppLocale())
                )
                invalid = true
            }

            if (!invalid)
                uploadProfilePictureAndUpdateUserDetails()
        }

        // Reached both after a save starts and when validation fails.
        return true
    }

    /**
     * Sends the changed profile, or with no change just finishes; url is the new picture URL, or
     * null when none was uploaded.
     */
    private fun updateUserDetails(url: String?) {
        val userDetails = Cache.getUserDetails()
        val email = (findViewCached(R.id.etEmail) as TextInputEditText).trimmedText
        val currentPassword = if ((findViewCached(R.id.tilCurrentPassword) as TextInputLayout).visibility == View.VISIBLE) (findViewCached(R.id.etCurrentPassword) as TextInputEditText).trimmedText else null
        val newPassword = (findViewCached(R.id.etPassword) as TextInputEditText).trimmedText.nullIfEmpty()
        val firstName = (findViewCached(R.id.etFirstName) as TextInputEditText).trimmedText
        val lastName = (findViewCached(R.id.etLastName) as TextInputEditText).trimmedText
        val fullName = joinFullName(firstName, lastName)
        val desc = (findViewCached(R.id.etDesc) as TextInputEditText).trimmedText
        val newLanguageCode = (findViewCached(R.id.etLanguage) as TextInputEditText).tag?.toString().orEmpty()
        val newCountryCode = (findViewCached(R.id.etCountry) as TextInputEditText).tag?.toString().orEmpty()

        // Compares against cached values, with missing fields read as "". For example, a typed
        // description "hi" against no cached description counts as a change.
        var profileUpdated = url != null ||
                email != userPrefs().getStringValue("user_email") ||
                newPassword != null ||
                firstName != (userDetails?.get(BrandKitField.FIRST_NAME.key)?.firstOrNull() ?: "") ||
                lastName != (userDetails?.get(BrandKitField.LAST_NAME.key)?.firstOrNull() ?: "") ||
                desc != (userDetails?.get(BrandKitField.ABOUT_ME.key)?.firstOrNull() ?: "")

        // With nothing changed, including language and country, the screen closes without any
        // request.
        if (!profileUpdated &&
                newLanguageCode == (userDetails?.get("language_code")?.firstOrNull() ?: "") &&
                newCountryCode == (userDetails?.get("country_code")?.firstOrNull() ?: "")) {
            finish()
            return
        }

        showProgress(R.string.updating)
        progressDialog?.setOnDismissListener(createDismissListener())

        // profile_picture is sent as "" when no new picture was uploaded.
        val details = mutableListOf(
                BrandKitField.FIRST_NAME.key to firstName,
                BrandKitField.LAST_NAME.key to lastName,
                BrandKitField.ABOUT_ME.key to desc,
                "profile_picture" to (url ?: "")
        )

        // Email is sent only if the account has none on record or its email matches the stored
        // user_email.
        if (userDetails != null) {
            val emailOnAccount = userDetails[BrandKitField.EMAIL.key]?.firstOrNull()
            if (emailOnAccount == null || emailOnAccount == userPrefs().getStringValue("user_email"))
                details += BrandKitField.EMAIL.key to email
        }

        // Language and country are left out for a new user whose account has no language yet
        if (postsLocaleAlways() || postsLanguageAlways() || postsCountryAlways() ||
                !userDetails?.get("language_code").isNullOrEmpty() || !getPrefs().getBooleanValue("prefsKeyNew")) {
            details += "language_code" to newLanguageCode
            details += "country_code" to newCountryCode
            // Whenever the locale is sent, the server update is forced, even when no other field
            // changed.
            profileUpdated = true
        }

        // With details not loaded, the refetch in update mode calls
        // uploadProfilePictureAndUpdateUserDetails. With no pending picture, that call runs
        // updateUserDetails(null) again.
        if (profileUpdated && !userDetailsLoaded) {
            showProgress(R.string.loading)
            fetchUserDetails(true)
        } else if (profileUpdated) {
            // onResult reports status 300 and above, with two exceptions. A 409 is skipped when
            // the email was changed, and a 401 is skipped when no new password was sent. For
            // example, 409 after entering a new email shows nothing. It returns whether the dialog
            // was dismissed.
            updateUserDetails(
                    *details.toTypedArray(),
                    email = email,
                    newPassword = newPassword,
                    currentPassword = currentPassword,
                    fullName = fullName,
                    profilePicture = url,
                    onResult = {
                        progressDialog?.setOnDismissListener(null)
                        val dismissed = dismissProgress2()

                        if (it.status >= 300 && (it.status != 409 || email == userPrefs().getStringValue("user_email")) && (it.status != 401 || newPassword != null))
                            onError(it)

                        dismissed
                    }
            ) {
                // On success, tags are requested with OneSignalTagUpdater as the handler before
                // the screen closes.
                OneSignal.getTags(OneSignalTagUpdater.INSTANCE)
                finish()
            }
        } else {
            // Local-only path, taken when only the locale changed but it may not be sent. The
            // codes are written with commit as pending preferences, and ForceNextRecreateEvent is
            // posted. The locale is then posted before closing.
            progressDialog?.setOnDismissListener(null)
            dismissProgress()

            prefsEditor().putString("prefsKeyPendingLanguageCode", newLanguageCode)
                    .putString("prefsKeyPendingCountryCode", newCountryCode)
                    .commit()

            EventBus.getDefault().post(ToolbarActivity.ForceNextRecreateEvent())

            postLocale(
                    newLanguageCode,
                    newCountryCode
            )

            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // A picked image is cropped to a fixed 1:1 ratio, requested at 344 by 344 with a 40 by
            // 40 minimum, in CropImageActivity under request 203. A null image shows a toast
            // asking for another source app.
            99 -> if (resultCode == Activity.RESULT_OK) {
                ImageProvider.fetchImage(data, this, R.string.loading) { image ->
                    if (image != null) {
                        val builder = CropImage.activity(image.uri)
                        val options = builder.options
                        options.aspectRatioX = 1
                        options.aspectRatioY = 1
                        options.fixAspectRatio = true
                        builder.setRequestedSize(344, 344)
                        builder.setMinCropResultSize(40, 40)
                        builder.options.cropMenuCropButtonTitle = string(R.string.action_crop)
                        startActivityForResult(builder.getIntent(this, CropImageActivity::class.java), 203)
                    } else
                        iToastRes(R.string.please_use_another_app_as_the_source)
                }
            }
            203 ->
                if (resultCode == Activity.RESULT_OK) {
                    // The crop result only becomes the pending picture and preview; the upload
                    // waits until the user saves.
                    val result = CropImage.getActivityResult(data)
                    result?.uri?.let { uri ->
                        profilePictureUri = uri
                        loadUri(uri).fit().centerCrop().into(findViewCached(R.id.ivProfilePicture) as ImageView)
                    }
                }
            else -> {
                // Any other request code is handed to the Facebook callback manager.
                forwardActivityResult(callbackManager, requestCode, resultCode, data)
            }
        }
    }

    /**
     * Receives picks from the language and country screens. The tag takes the code that
     * updateUserDetails sends, and the text takes the display name; other commands are ignored.
     */
    fun onEventMainThread(event: Event) = when (event.command) {
        "cmdLanguageSelected" -> {
            val language = event.data as Language
            with(findViewCached(R.id.etLanguage) as TextInputEditText) {
                tag = language.code
                setText(language.nativeName)
            }
        }
        "cmdCountrySelected" -> {
            val country = event.data as Country
            with(findViewCached(R.id.etCountry) as TextInputEditText) {
                tag = country.code
                setText(country.name)
            }
        }
        else -> {
        }
    }

    /**
     * Created with the activity and unregistered in onDestroy; onActivityResult forwards unknown
     * request codes to it.
     */
    val callbackManager = CallbackManager.Factory.create()

    override fun onDestroy() {
        unregisterFbCallback(callbackManager)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // The picker opens whether or not access was granted; pickProfilePicture checks the
            // permission again, so a denial only drops the camera options.
            5001 -> pickProfilePicture()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the pending cropped URI across recreation so the unsaved picture can still be
        // uploaded.
        outState.putParcelable("PROFILE_PICTURE", profilePictureUri)
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
