package com.dorderio.core.util

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import app.core.logInfo
import app.core.putItem
import app.core.withArguments
import app.display.ResourceHelper
import app.display.screenSize
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

// region JSON

fun <T> fromJson(json: String, typeToken: TypeToken<T>): T? = json.fromJsonSafe(typeToken)

fun <T> String.fromJson(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

fun <T> fromJson(bundle: Bundle?, key: String, typeToken: TypeToken<T>): T? = bundle?.getJsonExtraFromBundle(key, typeToken)

fun <T> String.fromJsonString(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

inline fun <reified T> String.fromJsonWithType(): T? = fromJsonSafe(object : TypeToken<T>() {})

inline fun <reified T> String.jsonToObject(): T? = fromJsonSafe(object : TypeToken<T>() {})

fun <T> parseJson(json: String, typeToken: TypeToken<T>): T? = json.fromJsonSafe(typeToken)

fun <T> String.parseJson(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

fun <T> String.parseJsonAs(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

fun <T> String.toObject(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

fun parseStringList(json: String, typeToken: TypeToken<List<String>>): List<String>? = json.fromJsonSafe(typeToken)

fun <T> Bundle.getJson(key: String, typeToken: TypeToken<T>): T? = getJsonExtraFromBundle(key, typeToken)

fun <T> Bundle.getJsonExtra(key: String, typeToken: TypeToken<T>): T? = getJsonExtraFromBundle(key, typeToken)

fun <T> getJsonExtra(bundle: Bundle?, key: String, typeToken: TypeToken<T>): T? = bundle?.getJsonExtraFromBundle(key, typeToken)

fun <T> Intent.getJsonExtra(key: String, typeToken: TypeToken<T>): T? = getJsonExtraFromIntent(key, typeToken)

fun <T> Bundle.optJson(key: String, typeToken: TypeToken<T>): T? = getJsonExtraFromBundle(key, typeToken)

fun Bundle.putJson(key: String, value: Any) = putJsonExtra(key, value)

fun <T> Bundle.putJson(key: String, value: T, typeToken: TypeToken<T>) = putJsonExtraTyped(key, value, typeToken)

fun toJson(value: Any): String = value.toJsonString()

fun Any.toJson(): String = toJsonString()

fun <T> T.toTypedJson(typeToken: TypeToken<T>): String = toJsonWithType(typeToken)

/** The value stored in the preferences under [key] as JSON, read back as [typeToken]'s type. */
fun <T> SharedPreferences.getObject(key: String, typeToken: TypeToken<T>): T? = getString(key, null)?.fromJsonSafe(typeToken)

fun JSONObject.optNonEmptyString(name: String, fallback: String? = null): String? = optStringOrNull(name, fallback)

fun JSONArray.optNonEmptyStringAt(index: Int): String? = optStringOrNull(index)

fun JSONObject.optNullableString(name: String): String? = optStringOrNull(name)

fun JSONObject.optStringOrDefault(name: String, fallback: String? = null): String? = optStringOrNull(name, fallback)

fun JSONObject.stringOrNull(name: String): String? = optStringOrNull(name)

fun JSONObject.getStringOrNull(name: String): String? = optStringOrNull(name)

fun JSONObject.jsonStringOrNull(name: String): String? = optStringOrNull(name)

fun JSONObject.getJsonString(name: String): String? = optStringOrNull(name)

fun jsonArrayContains(array: JSONArray?, value: Any?) = array?.contains(value) == true

fun JSONArray.jsonArrayContains(value: Any?) = contains(value)

fun JSONArray.hasValue(value: Any?) = contains(value)

fun jsonObjectOf(name: String, value: Any?): JSONObject = JSONObject().put(name, value)

fun jsonOf(name: String, value: Any?): JSONObject = JSONObject().put(name, value)

/** True when the JSON text holds [value] as one of its strings. */
fun containsString(json: String?, value: String) = json?.contains("\"$value\"") == true

// endregion

// region Strings

val TextView.trimmedText: String
    get() = getTrimmedText()

fun TextView.textValue() = getTrimmedText()

fun String.capitalized() = capitalizeFirst()

/** The digits of the text as a number, e.g. "12 months" gives 12; 0 when there are none. */
fun String.extractInt() = filter { it.isDigit() }.toIntOrNull() ?: 0

@get:JvmName("lowerCaseName")
val Enum<*>.lowerCaseName: String
    get() = toLowerCaseName()

fun Enum<*>.toLowerCaseIgnoreCase() = toLowerCaseName()

fun analyticsName(value: Enum<*>) = value.name.snakeCaseToTitle()

fun toAnalyticsString(name: String) = name.lowercase(Locale.US).replace(' ', '_')

/** The value of the constant's SerializedName annotation, else its name in lower case. */
fun Enum<*>.serializedName(): String =
    javaClass.getField(name).getAnnotation(SerializedName::class.java)?.value ?: toLowerCaseName()

fun Enum<*>.mediaTypeName() = toLowerCaseName()

fun Enum<*>.readable() = name.snakeCaseToTitle().lowercase(Locale.getDefault())

@get:JvmName("upperCaseLocaleIndependent")
val String.upperCaseLocaleIndependent: String
    get() = toUpperCaseUs()

/** A key for a map: lower case, with anything but letters and digits as underscores. */
fun String.normalizeKey() = lowercase(Locale.US).replace(Regex("[^a-z0-9]+"), "_")

/** The text in lower case with underscores as spaces, e.g. "US_LETTER" gives "us letter". */
val String.normalized: String
    get() = lowercase(Locale.US).replace('_', ' ')

val Locale.normalizedLanguage: String
    get() = getNormalizedLanguage(this)

/** An identifier made of the text: letters, digits and underscores only. */
fun String.toIdentifier() = replace(Regex("[^A-Za-z0-9_]"), "_")

fun String.toTestId() = lowercase(Locale.US).replace('_', '.')

fun String.toDisplayText(): CharSequence = this

fun Float.toPercent() = roundToInt()

fun Double.toPercent() = roundToInt()

fun toRoundedInt(value: Float) = value.roundToInt()

/** The opacity from 0 to 1 as an alpha byte from 0 to 255. */
fun Float.toAlphaInt() = (this * 255).roundToInt().coerceIn(0, 255)

fun Double.toAlphaInt() = toFloat().toAlphaInt()

/** The number without fraction digits when it is whole, e.g. 16.0 gives "16". */
val Number.fixed: String
    get() = toDouble().let { if (it == it.toLong().toDouble()) it.toLong().toString() else ResourceHelper.formatDecimal(it) }

fun String.parseDate(): Date? = try {
    DateFormat.getDateInstance().parse(this)
} catch (t: Throwable) {
    null
}

/**
 * Milliseconds as days and hours:minutes:seconds, e.g. 1 day 2 h 3 min as "1d 02:03:00"; [unit]
 * is the step the count rounds up to.
 */
fun Long.durationMillisAsDaysDigitalHours(unit: Long): String {
    val millis = if (unit > 0) (this + unit - 1) / unit * unit else this
    val days = TimeUnit.MILLISECONDS.toDays(millis)
    val hours = TimeUnit.MILLISECONDS.toHours(millis) % 24
    val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
    val time = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    return if (days > 0) "${days}d $time" else time
}

fun getPercentSafe(locale: Locale) = DecimalFormatSymbols.getInstance(locale).percentSafe()

fun Locale.getPercentSafe() = DecimalFormatSymbols.getInstance(this).percentSafe()

fun DecimalFormatSymbols.getPercentSafe() = percentSafe()

fun getStackTraceString(t: Throwable) = android.util.Log.getStackTraceString(t)

fun info(message: String) = logInfo(message)

fun Intent.describe() = toFullString()

fun intentToString(intent: Intent?) = intent?.toFullString()

fun String.asArgPair(value: Any?) = Pair(this, value)

fun <K, V> singleEntryMap(key: K, value: V) = mapOf(key to value)

fun <T> newSetOf(vararg elements: T) = mutableSetOf(*elements)

/** The elements of [before] that are not in [after]. */
fun <T> diff(before: Collection<T>, after: Collection<T>) = before.filter { it !in after }

fun <T> Iterable<T>.containsMatch(predicate: (T) -> Boolean) = any(predicate)

/** The four bytes of the value, most significant first. */
fun intToBytes(value: Int) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

// endregion

// region Preferences

fun SharedPreferences.int(key: String) = getInt(key, 0)

fun SharedPreferences.getEditor(): SharedPreferences.Editor = edit()

// endregion

// region Views

fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View = inflateLayout(layoutId, attachToRoot)

fun inflate(parent: ViewGroup, layoutId: Int, attachToRoot: Boolean) = parent.inflateLayout(layoutId, attachToRoot)

fun inflate(context: Context, layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, null)

fun Fragment.inflate(layoutId: Int): View = layoutInflater.inflate(layoutId, view as? ViewGroup, false)

fun View.enable(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.5f
}

/** Widens the area that takes the view's touches by [px] on each side. */
fun View.enlargeHitBoundsBy(px: Float) {
    val parent = parent as? View ?: return
    parent.post {
        val rect = Rect()
        getHitRect(rect)
        val extra = px.toInt()
        rect.inset(-extra, -extra)
        parent.touchDelegate = TouchDelegate(rect, this)
    }
}

val View.isFullyLaidOut: Boolean
    get() = isLaidOut && !isLayoutRequested && width > 0 && height > 0

fun View.isMeasured() = measuredWidth > 0 && measuredHeight > 0

fun View.animateVisibility(visibility: Int) {
    if (visibility == View.VISIBLE)
        fadeIn()
    else
        fadeOut(hideWhenDone = true)
}

fun View.changeVisibility(visibility: Int) {
    this.visibility = visibility
}

fun ImageView.setImage(resourceId: Int) = setImageResource(resourceId)

fun View.setPaddingTop(px: Int) = setPadding(paddingLeft, px, paddingRight, paddingBottom)

fun setPaddingTop(view: View, px: Int) = view.setPaddingTop(px)

fun View.setPaddingBottom(px: Int) = setPadding(paddingLeft, paddingTop, paddingRight, px)

fun View.setBottomPadding(px: Int) = setPaddingBottom(px)

fun setBottomPadding(view: View, px: Int) = view.setPaddingBottom(px)

fun View.setPaddingLeft(px: Int) = setPadding(px, paddingTop, paddingRight, paddingBottom)

fun View.setPaddingRight(px: Int) = setPadding(paddingLeft, paddingTop, px, paddingBottom)

fun View.setRightPadding(px: Int) = setPaddingRight(px)

fun View.setPaddingAll(px: Int) = setPadding(px, px, px, px)

fun View.applyPadding(px: Int) = setPaddingAll(px)

fun applyPadding(view: View, px: Int) = view.setPaddingAll(px)

/** Leaves [px] free below the content, for a bar that covers the bottom of the view. */
fun View.setBottomSpace(px: Int) = setPaddingBottom(px)

fun View.applyTopOffset(px: Int) = setPaddingTop(px)

fun View.setLayoutHeight(height: Int) {
    layoutParams = layoutParams?.also { it.height = height }
}

private val View.marginParams: ViewGroup.MarginLayoutParams?
    get() = layoutParams as? ViewGroup.MarginLayoutParams

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    marginParams?.let {
        it.setMargins(left ?: it.leftMargin, top ?: it.topMargin, right ?: it.rightMargin, bottom ?: it.bottomMargin)
        layoutParams = it
    }
}

var View.marginTop: Int
    get() = marginParams?.topMargin ?: 0
    set(value) = setMargins(top = value)

var View.marginBottom: Int
    get() = marginParams?.bottomMargin ?: 0
    set(value) = setMargins(bottom = value)

var View.marginLeft: Int
    get() = marginParams?.leftMargin ?: 0
    set(value) = setMargins(left = value)

var View.marginRight: Int
    get() = marginParams?.rightMargin ?: 0
    set(value) = setMargins(right = value)

fun View.setTopMargin(px: Int) = setMargins(top = px)

fun View.setMarginEnd(px: Int) {
    marginParams?.let {
        it.marginEnd = px
        layoutParams = it
    }
}

/** Scrolls the app bar by setting its behavior's offset. */
fun setScrollOffset(appBarLayout: AppBarLayout, offset: Int) {
    ((appBarLayout.layoutParams as? androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)?.behavior as? AppBarLayout.Behavior)
        ?.topAndBottomOffset = offset
}

// endregion

// region Text fields

fun TextView.clearFocusOnEnter(andDo: (() -> Unit)?) = clearFocusOnImeAction(andDo)

fun EditText.hideKeyboardOnDone() {
    imeOptions = EditorInfo.IME_ACTION_DONE
    clearFocusOnImeAction()
}

fun EditText.showKeyboardOnFocus() {
    setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus)
            (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
                .showSoftInput(v, 0)
    }
}

/** A single-line search field whose search key hides the keyboard. */
fun EditText.setupSearchField() {
    inputType = InputType.TYPE_CLASS_TEXT
    isSingleLine = true
    imeOptions = EditorInfo.IME_ACTION_SEARCH
    clearFocusOnImeAction()
}

fun EditText.setupTextField() = setupSearchField()

fun TextView.onTextChange(action: (Editable?) -> Unit) = addOnAfterTextChangedListener(action)

fun TextView.addOnAfterTextChangedListener(action: (Editable?) -> Unit) {
    addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s)
    })
}

fun TextView.addOnAfterTextChangedListenerInViews(action: (Editable?) -> Unit) = addOnAfterTextChangedListener(action)

// endregion

// region Context and activities

/** The application's context, available from anywhere once the process runs. */
val appContext: Context
    get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

@JvmName("appContextOf")
fun appContext() = appContext

val pendingIntentFlags: Int
    get() = getPendingIntentFlags()

fun getDisplaySize(context: Context, inDp: Boolean, orientation: Int?): Point =
    context.resources.configuration.screenSize(inDp, orientation)

/** True when the system's high contrast text is on. */
fun isHighContrast(context: Context) =
    android.provider.Settings.Secure.getInt(context.contentResolver, "high_text_contrast_enabled", 0) == 1

/** Longer than 16:9. */
fun isLongAspectScreen(context: Context) = context.resources.displayMetrics.let {
    maxOf(it.widthPixels, it.heightPixels).toFloat() / minOf(it.widthPixels, it.heightPixels) > 16f / 9f
}

/** True when the two colors look alike: their luminance differs by less than 0.2. */
fun isSimilarColor(color: Int, other: Int) =
    Math.abs(ColorUtils.calculateLuminance(color) - ColorUtils.calculateLuminance(other)) < 0.2

fun Int.withAlpha(alpha: Int) = ColorUtils.setAlphaComponent(this, alpha)

fun Context.launchService(intent: Intent) = startServiceCompat(intent)

fun Context.startServiceSafe(intent: Intent) = startServiceCompat(intent)

fun startServiceSafely(context: Context, intent: Intent) = context.startServiceCompat(intent)

fun NotificationCompat.Builder.addAction(iconId: Int, stringResId: Int, intent: PendingIntent) = addNotificationAction(iconId, stringResId, intent)

fun Activity.lockOrientation() = lockOrientationToCurrent()

fun Activity.unlockOrientation() = resetOrientation()

fun <T> T.runAsync(task: AnkoAsyncContext<T>.() -> Unit) = doAsyncLogged(task)

fun <T> T.runInBackground(task: AnkoAsyncContext<T>.() -> Unit) = doAsyncLogged(task)

fun <T> T.cancellableAsync(task: (AnkoAsyncContext<T>) -> Unit) = doAsyncLogged { task(this) }

fun <T> T.withActivity(action: (T) -> Unit) = action(this)

// endregion

// region Files

fun createFilePickIntent(mimeType: String) = createGetContentIntent(mimeType)

fun File.toFileUri(): Uri = Uri.fromFile(this)

fun File.deleteSafely() = try {
    deleteRecursively()
} catch (t: Throwable) {
    false
}

fun File.deleteFile() = deleteSafely()

/** Empties the directory, or makes it when it does not exist. */
fun File.clearOrCreate(): File {
    if (exists())
        listFiles()?.forEach { it.deleteRecursively() }
    else
        mkdirs()
    return this
}

// endregion

// region Arguments

fun <T : Fragment> T.withArgs(vararg pairs: Pair<String, Any?>): T = withArguments(*pairs)

fun <T : Fragment> T.withArgument(item: String?): T = apply { putItem(item) }

// endregion
