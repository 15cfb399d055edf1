package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.annotation.StringRes
import android.app.AlertDialog
import app.model.Format
import app.model.FormatSection
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import app.callbacks2.AppConfig
import app.core.logThrowable
import app.display.PreferencesKt
import app.display.getDefaultPreferences
import app.model.BrandKitItem
import app.network.NetworkResult
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.appContext
import com.dorderio.core.util.iToast
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import de.greenrobot.event.EventBus
import app.dialogs.ServerUrls
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.model.SocialAccount
import com.google.gson.reflect.TypeToken
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.app.model.Incentive
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.util.doAsyncLogged
import android.widget.CheckBox
import android.provider.OpenableColumns

// The app's own helpers: requests to its backend and their JSON, messages and prompts, intents,
// files, images, colours, fonts and formats.

// region Requests and JSON

private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

/** The client every request of the app goes through; images share its cache. */
@JvmField
var httpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .addInterceptor(com.dorderio.app.network.BackendOverride)
    .build()

fun jsonToRequestBody(json: JSONObject): RequestBody = json.toString().toRequestBody(jsonMediaType)

@JvmName("jsonObjectToRequestBody")
fun JSONObject.jsonToRequestBody(): RequestBody = jsonToRequestBody(this)

fun stringToRequestBody(json: String): RequestBody = json.toRequestBody(jsonMediaType)

fun JSONObject.toRequestBody(): RequestBody = jsonToRequestBody(this)

/** A new JSON object, for building request bodies in a chain. */
fun jo(): JSONObject = JSONObject()

/** Reads a restriction or feature flag; a flag the object does not hold is allowed. */
fun getBooleanOrTrue(json: JSONObject?, key: String): Boolean = json?.optBoolean(key, true) ?: true

@JvmName("optBooleanOrTrue")
fun JSONObject?.getBooleanOrTrue(key: String): Boolean = getBooleanOrTrue(this, key)

/** Maps each object of [array] into [destination], skipping the ones [transform] gives null for. */
fun <T, C : MutableCollection<in T>> mapJsonArrayTo(array: JSONArray?, destination: C, transform: (JSONObject) -> T?): C {
    if (array != null)
        for (i in 0 until array.length())
            array.optJSONObject(i)?.let(transform)?.let { destination.add(it) }
    return destination
}

// endregion

// region Messages

/** Tells the user the request could not be done; [message] 0 gives the usual wording. */
fun Context?.showRequestError(@StringRes message: Int = 0) {
    val context = this ?: return
    iToast(context, if (message != 0) message else R.string.we_could_not_process_your_request_at_this_time)
}

fun Fragment.showRequestError(@StringRes message: Int = 0) = activity.showRequestError(message)

fun showRequestError(context: Context?) = context.showRequestError()

fun showRequestError(fragment: Fragment?) = fragment?.activity.showRequestError()

fun Context?.toastCantProcessRequest(@StringRes message: Int = 0) = showRequestError(message)

fun Fragment.toastCantProcessRequest(@StringRes message: Int = 0) = activity.showRequestError(message)

fun Context.showGenericError() = iToast(this, R.string.something_went_wrong_please_try_again)

fun Fragment.showGenericError() = activity?.showGenericError()

fun showErrorMessage(context: Context?, @StringRes message: Int) = iToast(context, message)

fun Context.showErrorToast() = iToast(this, R.string.something_went_wrong_please_try_again)

fun Context.toastError() = iToast(this, R.string.something_went_wrong_please_try_again)

fun Fragment.toastError() = activity?.toastError()

/** Shows [message] when the device is offline, or the connection toast. */
fun Context.toastIfOffline(@StringRes message: Int) = iToast(this, if (isOffline(this)) R.string.please_check_your_connection else message)

/** Toasts and answers true while the device is offline, so the action waits. */
fun Context.warnIfOffline(): Boolean = isOfflineWithToast

fun Fragment.warnIfOffline(): Boolean = activity.isOfflineWithToast

/** An alert that the request failed, with a way to contact support. */
fun showCantProcessRequestAlert(activity: Activity) {
    if (activity.isFinishing) return
    AlertDialog.Builder(activity)
        .setTitle(R.string.sorry)
        .setMessage(R.string.we_could_not_process_your_request_at_this_time)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

fun Context.showToast(@StringRes message: Int) = iToast(this, message)

fun Fragment.showToast(@StringRes message: Int) = iToast(activity, message)

// endregion

// region Input fields

/** The layout around an input field, which shows its error when there is one. */
private val TextView.inputLayout: TextInputLayout?
    get() = (parent as? TextInputLayout) ?: (parent?.parent as? TextInputLayout)

fun TextView.showErrorText(message: CharSequence?) {
    inputLayout?.let { it.error = message } ?: run { error = message }
    if (message != null) requestFocus()
}

fun TextView.showError(@StringRes message: Int) = showErrorText(context.getString(message))

/** Shows [message] as the field's error; whether the shown error changed. */
fun TextView.showError(message: CharSequence): Boolean {
    val changed = (inputLayout?.error ?: error)?.toString() != message.toString()
    showErrorText(message)
    return changed
}

/** Clears the field's error; whether one was shown. */
fun TextView.clearError(): Boolean {
    val changed = (inputLayout?.error ?: error) != null
    inputLayout?.error = null
    error = null
    return changed
}

fun Context.showKeyboard(view: View) {
    view.requestFocus()
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/** Whether [email] looks like an address: a name, an at sign and a domain with a dot. */
fun isValidEmail(email: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

// endregion

// region Screens and intents

/** Lays the activity out under the system bars; [fullscreen] hides them for the editor. */
fun Activity.applySystemUiVisibility(fullscreen: Boolean = false, withSystemBarScrim: Boolean = false) {
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or if (fullscreen)
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    else 0
    if (withSystemBarScrim)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
}

/** The site's address with the campaign that tells where the visit came from. */
fun buildUtmUrl(source: String): String =
    "${ServerUrls.baseUrl}?utm_source=${source}&utm_medium=android&utm_campaign=${appName}"

fun createIntent(context: Context, target: Class<*>, vararg extras: Pair<String, Any?>): Intent =
    Intent(context, target).putExtras(bundleOfPairs(*extras))

fun buildIntent(context: Context, target: Class<*>, vararg extras: Pair<String, Any?>): Intent = createIntent(context, target, *extras)

/** A bundle of the values the app passes between its screens. */
fun bundleOfPairs(vararg extras: Pair<String, Any?>): Bundle = Bundle().apply {
    for ((key, value) in extras) when (value) {
        null -> putString(key, null)
        is String -> putString(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Boolean -> putBoolean(key, value)
        is Float -> putFloat(key, value)
        is Double -> putDouble(key, value)
        is IntArray -> putIntArray(key, value)
        is LongArray -> putLongArray(key, value)
        is Array<*> -> putStringArray(key, value.map { it?.toString() }.toTypedArray())
        is Bundle -> putBundle(key, value)
        is java.io.Serializable -> putSerializable(key, value)
        is android.os.Parcelable -> putParcelable(key, value)
        else -> putString(key, value.toString())
    }
}

/** Opens the credit packs, noting why they were asked for and how many credits are missing. */
fun Context.buyCredits(reason: String, creditsRequired: Int = 0) {
    startActivity(createIntent(this, CreditPacksActivity::class.java, "argReason" to reason, "argCreditsRequired" to creditsRequired))
}

fun Fragment.buyCredits(reason: String, creditsRequired: Int = 0) = activity?.buyCredits(reason, creditsRequired)

/** Opens the upgrade screen, noting what the user tried to do; an activity gets its result (1122). */
@JvmOverloads
fun Context?.showUpgradePrompt(reason: String, fromSignIn: Boolean = false, newTask: Boolean = false) {
    val context = this ?: return
    val intent = createIntent(context, UpgradeActivity::class.java, "argReason" to reason, "argFromSignIn" to fromSignIn)
    if (newTask || context !is Activity)
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    else
        context.startActivityForResult(intent, 1122)
}

fun Fragment.showUpgradePrompt(reason: String, originContext: Context? = null) = (originContext ?: activity).showUpgradePrompt(reason)

fun openUpgradeScreen(context: Context?, reason: String) = context.showUpgradePrompt(reason)

/** Opens the app's page in the store, or the store's web page without a store app. */
fun Context.openAppInStore(packageName: String = this.packageName) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

fun Context.openStore(packageName: String) = openAppInStore(packageName)

fun Context.openAppStoreDefault() = openAppInStore()

// endregion

// region Events

fun registerEventBus(subscriber: Any) {
    EventBus.getDefault().let { if (!it.isRegistered(subscriber)) it.register(subscriber) }
}

fun unregisterEventBus(subscriber: Any) {
    EventBus.getDefault().let { if (it.isRegistered(subscriber)) it.unregister(subscriber) }
}

// endregion

// region Account

/**
 * Fetches the signed-in user's details, which [FetchUserDetailsResponse] stores; [callback] gets
 * the result and the details by type. [updateAllDetails] also refreshes the membership in the
 * active company.
 */
fun Context.fetchUserDetails(
    forceRefresh: Boolean = false,
    updateAllDetails: Boolean = false,
    onFailure: ((NetworkResult<Any>) -> Unit)? = null,
    callback: ((NetworkResult<Any>, Map<String, Collection<String>>?) -> Unit)? = null
) {
    if (updateAllDetails && isCompanyFlow)
        fetchMembership(activeCompanyId) { _, _ -> }
    requestUserDetails(
        if (isCompanyFlow) "brand/companies/$activeCompanyId/memberpermissions/me" else "business/users/me",
        fetchingMemberPermissions = isCompanyFlow, clearCache = forceRefresh, onFailure = onFailure, callback = callback
    )
}

fun fetchUserDetails(context: Context?, callback: ((NetworkResult<Any>, Map<String, Collection<String>>?) -> Unit)? = null) =
    context?.fetchUserDetails(callback = callback)

/**
 * Sends [details] (typed user details such as "company_size") and any of the account fields
 * given. [onResult] runs when the request ends; when it returns false a failure is shown. Then
 * [onSuccess] runs if the backend took the change.
 */
fun Context.updateUserDetails(
    vararg details: Pair<String, String>,
    email: String? = null,
    newPassword: String? = null,
    currentPassword: String? = null,
    fullName: String? = null,
    profilePicture: String? = null,
    onResult: ((NetworkResult<Any>) -> Boolean)? = null,
    onSuccess: () -> Unit = {}
) {
    val body = JSONObject().apply {
        if (details.isNotEmpty())
            put("details", JSONArray().apply { details.forEach { (type, content) -> put(JSONObject().put("type", type).put("content", content)) } })
        email?.let { put("email", it) }
        newPassword?.let { put("password", hashPassword(it)) }
        currentPassword?.let { put("current_password", hashPassword(it)) }
        fullName?.let { put("full_name", it) }
        profilePicture?.let { put("profile_picture", it) }
    }
    FirestarterK<Any>(this, "business/users/me", jsonToRequestBody(body), ServerUrls.INSTANCE.apiBaseUrl(), method = MethodType.PATCH) { result ->
        val handled = onResult?.invoke(result) ?: false
        if (result.result != null && result.status < 300) {
            PreferencesKt.getPreferencesByName(null).edit().apply {
                newPassword?.let { putString("password", hashPassword(it)) }
                email?.let { putString("user_email", it) }
            }.apply()
            fetchUserDetails { _, _ -> onSuccess() }
        } else if (!handled)
            showRequestError()
    }
}

/** Sends setup answers; [onComplete] runs when the request ends, [onSuccess] once it worked. */
fun Context.submitForm(vararg details: Pair<String, String>, onComplete: () -> Unit, onSuccess: () -> Unit) =
    updateUserDetails(*details, onResult = { onComplete(); false }, onSuccess = onSuccess)

/** Fetches the details, then calls [andDo] with them, or shows the request error. */
fun withUserDetails(context: Context, andDo: (Map<String, Collection<String>>) -> Unit) {
    context.fetchUserDetails { _, details ->
        if (details != null) andDo(details) else context.showRequestError()
    }
}

/** Reloads the user's details and credit. */
fun updateUserData(context: Context?, callback: (() -> Unit)? = null) {
    context?.fetchUserDetails { _, _ -> fetchCredit(context) { callback?.invoke() } }
}

/** Fetches the user's credit; [callback] gets it, or null when the request failed. */
fun fetchCredit(context: Context?, callback: ((Int?) -> Unit)? = null) {
    FirestarterK<JSONObject>(context, "business/users/me/credit", null, ServerUrls.INSTANCE.apiBaseUrl()) { result ->
        val json = result.result
        if (json != null && result.status < 300) {
            val credit = json.optInt("credit")
            val changed = credit != getDefaultPreferences().getInt("prefsKeyCredit", 0)
            getDefaultPreferences().edit().putInt("prefsKeyCredit", credit).apply()
            // The screens read it from the device's preferences or from the user's; both hold it.
            currentUserPrefs.edit().putInt("prefsKeyCredit", credit).apply()
            if (changed) Event("cmdNotifyCreditChanged").post(0L)
            callback?.invoke(credit)
        } else
            callback?.invoke(null)
    }
}

/** Sends the validation email again, to [email] when the user changed it. */
fun resendValidationEmail(context: Context, email: String?) {
    val body = JSONObject().apply { email?.let { put("email", it) } }
    FirestarterK<Any>(context, "business/users/me/validation", jsonToRequestBody(body), ServerUrls.INSTANCE.apiBaseUrl()) { result ->
        if (result.status < 300) iToast(context, R.string.please_check_your_email) else context.showRequestError()
    }
}

/** Fetches the remote settings of the app, then runs [andDo] whether or not they came. */
fun updateConfig(context: Context, andDo: () -> Unit) {
    FirestarterK<JSONObject>(context, "config/config_android.json", null, ServerUrls.INSTANCE.staticUrl()) { result ->
        result.result?.let { Dorderio.applyConfig(it) }
        andDo()
    }
}

/** Fetches the remote settings of the app and applies them; [callback] gets the response. */
fun Context.fetchConfig(callback: (NetworkResult<JSONObject>) -> Unit) {
    FirestarterK<JSONObject>(this, "config/config_android.json", null, ServerUrls.INSTANCE.staticUrl()) { result ->
        result.result?.let { Dorderio.applyConfig(it) }
        callback(result)
    }
}

/** Fetches the remote settings when [force]d or none are stored; the built-in defaults stand until they come. */
fun Context.fetchAppConfigOrDefault(force: Boolean) {
    if (force || Dorderio.config == null)
        fetchConfig { }
}

/** Switches the backend to [environment], such as "staging"; [restart] relaunches the app there. */
fun switchEnvironment(context: Context, restart: Boolean, environment: String) {
    PreferencesKt.getPreferencesByName(null).edit().putString("prefsKeyEnvironmentOverride", environment).apply()
    ServerUrls.isEnvironmentOverridden = true
    ServerUrls.isProduction = false
    ServerUrls.isStaging = false
    if (restart) context.startActivity(context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
}

// endregion

// region Formats and sizes

private val gson = com.google.gson.Gson()

/** The order of the formats in [key]'s section, as the user arranged them. */
fun getFormatOrder(key: String): MutableList<String> =
    currentUserPrefs.getString("userPrefsKeyFormatOrder_$key", null)?.let { json ->
        JSONArray(json).let { array -> (0 until array.length()).mapTo(mutableListOf()) { array.getString(it) } }
    } ?: mutableListOf()

fun saveFormatOrder(order: List<String>, key: String) {
    currentUserPrefs.edit().putString("userPrefsKeyFormatOrder_$key", JSONArray(order).toString()).apply()
}

/** The order of the sections themselves. */
fun getDefaultFormatOrder(key: String? = null): MutableList<String> = getFormatOrder(key ?: "")

fun saveFormatOrderDefault(order: List<String>, key: String? = null) = saveFormatOrder(order, key ?: "")

/** The formats the user made with their own sizes. */
fun getCustomFormats(includeHidden: Boolean = false): MutableList<Format> =
    (currentUserPrefs.getString("userPrefsKeyCustomFormats", null)?.let {
        gson.fromJson<List<Format>>(it, object : com.google.gson.reflect.TypeToken<List<Format>>() {}.type)
    } ?: emptyList()).filterTo(mutableListOf()) { includeHidden || !it.isHidden }

fun saveCustomFormats(formats: List<Format>) {
    currentUserPrefs.edit().putString("userPrefsKeyCustomFormats", gson.toJson(formats)).apply()
}

/** The section that lists the user's own formats. */
fun createCustomFormats(formats: List<Format>): FormatSection = FormatSection().apply {
    key = "CUSTOM_FORMATS"
    setName(appContext.getString(R.string.custom_sizes))
    setFormats(formats.sortedBy { getFormatOrder("CUSTOM_FORMATS").indexOf(it.key) })
}

/** The formats of [sections] that can be printed. */
fun getPrintableFormats(sections: List<FormatSection>): List<Format> = sections.asSequence().flatMap(PrintableFormatsOfSection).toList()

/** The section that gathers the printable formats. */
fun createPrintableFormats(formats: List<Format>): FormatSection = FormatSection().apply {
    key = "PRINTABLE_FORMATS"
    setName(appContext.getString(R.string.print))
    setFormats(formats)
}

/** The formats of the same size as [size] in [unit], or of the same ratio unless [exact]. */
fun getFormatsMatchingSize(size: Size, formats: List<Format>, unit: String, exact: Boolean = false, dpi: Float = 96f): List<Format> =
    if (exact)
        formats.filter { it.unit != null && toIntPixels(it.unit!!, it.width) == toIntPixels(unit, size.width) && toIntPixels(it.unit!!, it.height) == toIntPixels(unit, size.height) }
    else
        formats.filter { it.unit != null }.filter(SizeRatioMatcher(dpi, unit, size, 0.01f))

/** How many pixels at [dpi] make one [unit]. */
private fun pixelsPer(unit: String?, dpi: Float): Float = when (unit) {
    "in" -> dpi
    "cm" -> dpi / 2.54f
    "mm" -> dpi / 25.4f
    "pt" -> dpi / 72f
    else -> 1f
}

/** [value] in [unit] as pixels at [dpi], so sizes in different units compare. */
fun convertFromInches(value: Float, unit: String?, dpi: Float): Float = value * pixelsPer(unit, dpi)

/** A length in [unit] as inches at [dpi]. */
fun Float.convertToInches(unit: String?, dpi: Float): Float = this * pixelsPer(unit, dpi) / dpi

/** A length in inches as [unit] at [dpi]. */
@JvmName("inchesTo")
fun Float.convertFromInches(unit: String?, dpi: Float): Float = this * dpi / pixelsPer(unit, dpi)

/** A duration in milliseconds as minutes and seconds, such as "04:59", counting [unit] as a minute. */
fun Long.convertFromInches(unit: Long): String =
    String.format(Locale.US, "%02d:%02d", this / unit, this % unit / (unit / 60).coerceAtLeast(1))

/** A length in [unit] as pixels at 96 dpi, as the backend sizes social formats. */
fun convertToPx(unit: String?, value: Float): Float = convertFromInches(value, unit, 96f)

fun toIntPixels(unit: String?, value: Float): Int = Math.round(convertToPx(unit, value))

@JvmName("toIntPixelsOf")
fun String?.toIntPixels(value: Float): Int = toIntPixels(this, value)

/** Scales [size] to fit inside [bounds], at most [maxScale] times its own size when given. */
fun scaleToFit(size: Size, bounds: Size, maxScale: Float = Float.MAX_VALUE): Size {
    if (size.width <= 0f || size.height <= 0f) return Size(0f, 0f)
    val scale = minOf(bounds.width / size.width, bounds.height / size.height, maxScale)
    return Size(size.width * scale, size.height * scale)
}

/** Scales [size] to fit inside [bounds], then by [scale]. */
fun fitSize(size: Size, bounds: Size, scale: Float = 1f): Size = scaleToFit(size, bounds).let { Size(it.width * scale, it.height * scale) }

@JvmName("fitSizeOf")
fun Size.fitSize(bounds: Size, scale: Float = 1f): Size = fitSize(this, bounds, scale)

// endregion

// region Images and addresses

private val imageFolder = "/(thumb|mobile|tab|web)/".toRegex()
private val imageSize = "/(\\d+)/".toRegex()

/** The address of the same image in another folder: "/thumb/", "/mobile/", "/tab/" or "/web/". */
fun replaceImageFolder(url: String, folder: String): String = url.replaceFirst(imageFolder, folder)

@JvmName("withImageFolder")
fun String.replaceImageFolder(folder: String): String = replaceImageFolder(this, folder)

fun toSizedMediaUrl(url: String, folder: String): String = url.replaceImageFolder(folder)

fun toSizedVideoThumbUrl(url: String, folder: String): String = url.replaceImageFolder(folder)

/** The size folder of a page preview that covers [width] by [height]. */
fun pickImageSizePath(width: Double, height: Double): String = when {
    maxOf(width, height) <= 344 -> "/344/"
    maxOf(width, height) <= 877 -> "/877/"
    else -> "/1754/"
}

fun parseUrl(url: String): Uri? = Uri.parse(url).takeIf { it.scheme != null && it.host != null }

/** A plain drawable of [size] in [color], shown while an image loads. */
fun createBitmapDrawable(context: Context?, size: Size, color: Int): Drawable {
    val width = size.width.toInt().coerceAtLeast(1)
    val height = size.height.toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return BitmapDrawable((context ?: appContext).resources, bitmap)
}

fun createBitmapDrawableWithDefaults(context: Context?, size: Size): Drawable =
    createBitmapDrawable(context, size, androidx.core.content.ContextCompat.getColor(context ?: appContext, R.color.image_loading_background))

fun placeholderDrawable(context: Context?, size: Size): Drawable = createBitmapDrawableWithDefaults(context, size)

// endregion

// region Fonts

private val fontWeights = linkedMapOf(
    "thin" to 100, "extralight" to 200, "light" to 300, "regular" to 400, "medium" to 500,
    "semibold" to 600, "bold" to 700, "extrabold" to 800, "black" to 900
)

/** The weight of a style such as "BoldItalic", "700italic" or "regular". */
fun getFontWeight(style: String?): Int {
    val name = style?.lowercase(Locale.US)?.removeSuffix("italic")?.replace(" ", "")?.replace("-", "") ?: return 400
    return name.toIntOrNull() ?: fontWeights[name] ?: 400
}

fun isItalicStyle(style: String?): Boolean = style?.lowercase(Locale.US)?.contains("italic") == true

@JvmName("fontWeightOf")
fun String?.getFontWeight(): Int = getFontWeight(this)

@JvmName("isItalic")
fun String?.isItalicStyle(): Boolean = isItalicStyle(this)

fun toFontWeight(style: String?): Int = getFontWeight(style)

// endregion

// region Colors

/** The colours picked last, newest first. */
val recentColors: List<Int>
    get() = currentUserPrefs.getString("userPrefsKeyRecentColors", null)?.split(',')?.mapNotNull { it.toIntOrNull() } ?: emptyList()

/** Puts [color] in front of the recent colours, keeping twelve. */
fun addRecentColor(color: Int) {
    val colors = (listOf(color) + recentColors.filter { it != color }).take(12)
    currentUserPrefs.edit().putString("userPrefsKeyRecentColors", colors.joinToString(",")).apply()
}

@JvmName("addToRecentColors")
fun Int.addRecentColor() = addRecentColor(this)

// endregion

// region Opening things

/** Opens [app] at [path], or its store page when it isn't installed. */
@JvmOverloads
fun Context.openApp(app: App, path: String = "", newTask: Boolean = false) {
    val intent = if (app.scheme.isNotEmpty() && path.isNotEmpty())
        Intent(Intent.ACTION_VIEW, Uri.parse("${app.scheme}://$path")).setPackage(app.packageName)
    else
        packageManager.getLaunchIntentForPackage(app.packageName)
    if (intent == null || !app.isInstalled(this)) {
        openAppInStore(app.packageName)
        return
    }
    if (newTask || this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        openAppInStore(app.packageName)
    }
}

fun Context.openApp(packageName: String) {
    packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } ?: openAppInStore(packageName)
}

/** Opens [app] at [path] when it is installed, else the site at the same path. */
@JvmOverloads
fun Context.openAppOrUrl(app: App, path: String, newTask: Boolean = false) {
    if (app.isInstalled(this)) openApp(app, path, newTask)
    else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ServerUrls.baseUrl + path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The store page of [packageName], by default this app's. */
fun Activity.openStoreListing(packageName: String? = null) = openAppInStore(packageName ?: this.packageName)

fun openStoreListing(activity: Activity) = activity.openStoreListing()

/** Runs [action], which shares or schedules from [fragment], once the user has an account. */
fun share(fragment: Fragment, action: () -> Unit) {
    if (!isSignedIn)
        fragment.showAccountRequiredPrompt(andDo = action)
    else
        action()
}

/** Updating the app is done in its store listing. */
fun Activity.updateApp() = openAppInStore()

/** Opens [file] in an app that views its type; [requestCode] 0 starts no result. */
fun Activity.openFile(file: File, requestCode: Int = 0, share: Boolean = false): Boolean {
    val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val type = mimeTypeOf(file.extension)
    val intent = if (share)
        Intent.createChooser(Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)
    else
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        if (requestCode != 0) startActivityForResult(intent, requestCode) else startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        iToast(this, R.string.no_app_can_open_this_file)
        false
    }
}

fun Activity.tryOpenFile(file: File, requestCode: Int = 0, share: Boolean = false) = file.exists() && openFile(file, requestCode, share)

/** The type of files with [extension], such as "application/pdf" for "pdf". */
fun mimeTypeOf(extension: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.US)) ?: when (extension.lowercase(Locale.US)) {
        "svg" -> "image/svg+xml"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

/** Opens the upgrade screen; [invokeCallback] returns to the caller's flow after a purchase. */
fun openUpgrade(activity: Activity, reason: String, invokeCallback: Boolean, forceAll: Boolean) {
    activity.startActivityForResult(createIntent(activity, UpgradeActivity::class.java,
        "argReason" to reason, "argInvokeCallback" to invokeCallback, "argShowAll" to forceAll), 1122)
}

fun upgrade(context: Context?, reason: String) = context.showUpgradePrompt(reason)

/** Starts [activity] again with [extras] in place of the ones it was started with. */
fun Activity.restartActivity(vararg extras: Pair<String, Any?>) {
    val intent = Intent(intent).putExtras(bundleOfPairs(*extras))
    finish()
    startActivity(intent)
}

/** Shares [text] through any app that takes text. */
fun shareText(activity: Activity, subject: String, text: CharSequence) {
    activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text), subject))
}

/** Invites friends to [app] through any app that shares text. */
fun shareAppInvite(activity: Activity, app: App) {
    val link = app.storeUrl.takeIf { app != App.THIS } ?: "https://play.google.com/store/apps/details?id=${activity.packageName}"
    shareText(activity, activity.getString(R.string.app_name), activity.getString(R.string.try_s_s, AppConfig.appName, link))
}

/** Asks for an in-app review, or opens the store page when the review can't be shown. */
@JvmName("requestReviewFor")
fun Activity.requestReview() = requestReview(this)

fun requestReview(activity: Activity) {
    val manager = com.google.android.play.core.review.ReviewManagerFactory.create(activity)
    manager.requestReviewFlow().addOnCompleteListener { request ->
        if (request.isSuccessful)
            @Suppress("UNCHECKED_CAST")
            manager.launchReviewFlow(activity, request.result).addOnCompleteListener(ReviewFlowCompleteListener(System.currentTimeMillis(), activity, 0) as com.google.android.play.core.tasks.OnCompleteListener<Void>)
        else
            activity.openStoreListing()
    }
}

/** Tells a guest that the action needs an account, with a way to sign up. */
fun Fragment.showAccountRequiredPrompt(@StringRes message: Int? = null, andDo: (() -> Unit)? = null) {
    activity?.showSignUpPrompt(message ?: R.string.please_create_an_account_first_etc, andDo)
}

/** Offers to sign up, then runs [andDo] after the account is made. */
fun Activity.showSignUpPrompt(@StringRes message: Int, andDo: (() -> Unit)? = null) {
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.sign_up) { _, _ -> redirectToSignUp { andDo?.invoke() } }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/** Tells a guest that the action needs a connection and an account. */
fun Activity.showOfflineDialog(@StringRes message: Int? = null, andDo: (() -> Unit)? = null) = showSignUpPrompt(message ?: R.string.please_create_an_account_first_etc, andDo)

/** Tells the user [asset] was added to the brand kit. */
fun showAddedToBrandKit(activity: Activity, asset: BrandKitItem?, andDo: (() -> Unit)?) {
    if (asset != null) iToast(activity, R.string.added_to_brand_kit)
    andDo?.invoke()
}

// endregion

/** The social accounts the user connected for scheduling posts, in a list that takes more. */
fun getSocialTargets(): MutableList<SocialAccount> =
    prefs.getString("prefsKeySocialTargets", null)?.let {
        com.google.gson.Gson().fromJson<MutableList<SocialAccount>>(it, object : TypeToken<MutableList<SocialAccount>>() {}.type)
    } ?: mutableListOf()

/** The first and last name, with one space between when both are given. */
fun joinFullName(firstName: String?, lastName: String?): String = listOfNotNull(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")

@JvmName("joinFullNameWith")
fun String?.joinFullName(lastName: String?): String = joinFullName(this, lastName)

/** Reloads the user, to see a change made elsewhere such as a validated email. */
fun refreshUser(context: Context?, onFailure: ((NetworkResult<Any>) -> Unit)? = null, callback: ((NetworkResult<Any>, Map<String, Collection<String>>?) -> Unit)? = null) {
    context?.fetchUserDetails(forceRefresh = true, onFailure = onFailure, callback = callback)
}

/** Handles the events every screen answers the same way. */
fun handleEvent(activity: ToolbarActivity, event: Event) {
    when (event.command) {
        "cmdShowIncentive" -> event.string.takeIf { it.isNotEmpty() }?.let { Incentive.valueOf(it).onExecute(activity) }
        // An assembled video goes to the YouTube app, from the screen the user is on
        "cmdPublishToYouTube" -> if (activity.isRunning) event.media?.fileUrl?.let { path ->
            val uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", java.io.File(path))
            activity.startActivity(android.content.Intent(android.content.Intent.ACTION_SEND).setPackage(App.YOUTUBE.packageName).setType("video/*")
                .putExtra(android.content.Intent.EXTRA_STREAM, uri).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }
}

/**
 * Lets a workspace member choose between their own brand kit and the workspace's, starting from
 * [current] when [checkCurrent]; others get [current] at once.
 */
fun selectBrandKitContext(activity: Activity?, checkCurrent: Boolean = true, current: BrandKitContext = BrandKitContext.forAssets(), callback: (BrandKitContext) -> Unit) {
    activity ?: return
    if (!isCompanyFlow)
        return callback(current.withCompany(false))
    val choices = arrayOf(activity.getString(R.string.my_assets), activity.getString(R.string.workspace_assets))
    AlertDialog.Builder(activity)
        .setSingleChoiceItems(choices, if (checkCurrent) (if (current.isCompany) 1 else 0) else -1) { dialog, which ->
            dialog.dismiss()
            callback(current.withCompany(which == 1))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/** Whether the workspace lets the user do [feature], such as "assets_manage". */
fun isFeatureEnabled(feature: String): Boolean = hasPermission(feature)

// region Font files

/** Lets the user pick a font file; the answer comes back under request code 9003. */
fun pickFontFile(fragment: Fragment) =
    fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 9003)

fun ToolbarActivity.pickFontFile() =
    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 9003)

/** Copies the picked font file and checks that it loads as a font before asking to upload it. */
fun handleTtf(activity: ToolbarActivity, data: Intent?, extras: Bundle?) {
    val uri = data?.data ?: return iToast(activity, R.string.please_select_a_ttf_file)
    val name = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "font.ttf"
    val file = File(activity.getTempContentUriFolder().apply { mkdirs() }, File(name).name.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "font.ttf")
    try {
        com.dorderio.core.util.copyUriToFile(uri, file, activity, null)
    } catch (t: Throwable) {
        app.core.logThrowable(5, t)
        return iToast(activity, R.string.please_select_a_ttf_file)
    }
    activity.showProgress(R.string.loading)
    activity.doAsyncLogged(LoadTypefaceTask(file, file.extension.lowercase(Locale.US), extras ?: Bundle()))
}

/** Asks the user to confirm the rights to the font, then uploads [file] to the brand kit. */
fun ToolbarActivity.askForRightsAndUpload(file: File, extras: Bundle) =
    askForFontRights(this, getString(R.string.you_must_have_the_rights_to_use_these_fonts), getString(R.string.i_have_the_rights_to_use_this_font), true) {
        AskForRightsAndUploadAction(file, this, extras)()
    }

/** Shows [message] with a box to tick that says [confirmation]; [onAccept] runs once it is ticked and accepted. */
fun askForFontRights(activity: Activity, message: String, confirmation: String, cancelable: Boolean, onAccept: () -> Unit) {
    val checkBox = CheckBox(activity).apply { text = confirmation }
    AlertDialog.Builder(activity)
        .setMessage(message)
        .setView(checkBox)
        .setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok) { dialog, _ ->
            if (checkBox.isChecked) onAccept() else AskForFontRightsTermsToast(activity)(dialog)
        }
        .setNegativeButton(android.R.string.cancel) { dialog, _ -> AskForFontRightsNoOp(dialog) }
        .show()
}

// endregion

/** The account entry of the menu: sign-in for guests, the profile for everyone else. */
fun handleMenuClick(activity: Activity) {
    if (!isSignedIn) activity.redirectToSignIn()
    else activity.startActivity(Intent(activity, com.dorderio.app.activity.main.ProfileActivity::class.java))
}

/** Parses the SVG of [source]; null, with the failure noted, when it can't be read or parsed. */
fun parseSvg(source: SvgSource): com.pixplicity.sharp.SharpPicture? = try {
    source.sharp.sharpPicture
} catch (t: Throwable) {
    app.core.logThrowable(5, t)
    null
}
