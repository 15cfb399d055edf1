package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager
import app.display.PreferencesKt
import com.dorderio.app.BuildConfig
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.core.util.appContext
import com.google.firebase.messaging.RemoteMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID

// Texts the app builds: JSON bodies and parameters, error reports, addresses, keys, font style
// names, prices and locales.

// region JSON

fun JSONObject.toJsonBody(): RequestBody = jsonToRequestBody(this)

fun JSONObject.toBody(): RequestBody = jsonToRequestBody(this)

fun jsonBody(json: JSONObject): RequestBody = jsonToRequestBody(json)

fun toJsonRequestBody(json: JSONObject): RequestBody = jsonToRequestBody(json)

@JvmName("jsonRequestBodyOf")
fun JSONObject.toJsonRequestBody(): RequestBody = jsonToRequestBody(this)

fun <T, C : MutableCollection<in T>> JSONArray?.mapJsonArrayTo(destination: C, transform: (JSONObject) -> T?): C = mapJsonArrayTo(this, destination, transform)

fun <T, C : MutableCollection<in T>> JSONArray?.mapJsonObjectsTo(destination: C, transform: (JSONObject) -> T?): C = mapJsonArrayTo(this, destination, transform)

fun <T, C : MutableCollection<in T>> JSONArray?.mapObjectsTo(destination: C, transform: (JSONObject) -> T?): C = mapJsonArrayTo(this, destination, transform)

fun <T, C : MutableCollection<in T>> JSONArray.mapTo(destination: C, transform: (JSONObject) -> T?): C = mapJsonArrayTo(this, destination, transform)

@JvmName("forEachJsonObjectIn")
fun JSONArray.forEachJsonObject(action: (JSONObject) -> Unit) {
    for (i in 0 until length()) optJSONObject(i)?.let(action)
}

fun forEachJsonObject(array: JSONArray, action: (JSONObject) -> Unit) = array.forEachJsonObject(action)

@Suppress("UNCHECKED_CAST")
fun <T> JSONArray.forEach(action: (T) -> Unit) {
    for (i in 0 until length()) action(get(i) as T)
}

fun filterJsonObjects(array: JSONArray?, predicate: (JSONObject) -> Boolean): List<JSONObject> =
    mapJsonArrayTo(array, ArrayList()) { it.takeIf(predicate) }

/** Groups the [valueKey] values of the objects by their [typeKey], such as details by "type". */
fun JSONArray.toMultiMap(typeKey: String, valueKey: String): Map<String, Collection<String>> {
    val map = LinkedHashMap<String, MutableList<String>>()
    forEachJsonObject { map.getOrPut(it.optString(typeKey)) { mutableListOf() } += it.optString(valueKey) }
    return map
}

/** Analytics parameters with one entry. */
fun paramsOf(key: String, value: String?): Map<String, String?> = mapOf(key to value)

/** The word for a marketplace content type, such as "image" or "vector", as the upgrade reasons use it. */
fun String.toDisplayType(): String = lowercase(Locale.US).replace('_', ' ')

fun eventParams(key: String, value: Any?): Map<String, Any?> = mapOf(key to value)

// endregion

// region Error reports

private const val maxReportLength = 4000

fun formatStackTrace(trace: String): String = trace.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" | ").take(maxReportLength)

@JvmName("formatStackTraceOf")
fun String.formatStackTrace(): String = formatStackTrace(this)

fun formatError(trace: String): String = formatStackTrace(trace)

val String.formatError: String get() = formatStackTrace(this)

fun errorDetails(trace: String): String = formatStackTrace(trace)

fun encodeErrorMessage(error: Throwable?): String = error?.let { android.util.Log.getStackTraceString(it).formatStackTrace() } ?: ""

fun String.escapeForJson(): String = JSONObject.quote(this).removeSurrounding("\"")

fun trimForDisplay(text: String): String = if (text.length > 300) text.take(300) + "…" else text

fun trimForLog(text: String): String = text.take(maxReportLength)

fun toLogString(value: Any?): String = value?.toString()?.take(500) ?: "null"

@JvmName("toLogStringOf")
fun Any?.toLogString(): String = toLogString(this)

// endregion

// region Addresses

/** An address as given, or on the app's site when it is a path there. */
fun absoluteUrl(url: String): String = if (url.startsWith("http://") || url.startsWith("https://")) url else app.dialogs.ServerUrls.baseUrl + url.removePrefix("/")

fun String.toSecureUrl(): String = if (startsWith("http://")) "https://" + removePrefix("http://") else this

/** The address of an uploaded file on the file host, given its key. */
fun String.toFileUrl(): String = if (startsWith("http")) this else app.dialogs.ServerUrls.INSTANCE.s3BucketUrl() + removePrefix("/")

/** The id of a YouTube video in a link, such as "dQw4w9WgXcQ". */
fun String.getYouTubeId(): String? =
    Regex("(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/))([A-Za-z0-9_-]{11})").find(this)?.groupValues?.get(1)

fun String.youTubeVideoId(): String? = getYouTubeId()

fun getLargeIconUrl(message: RemoteMessage): String? = message.data["large_icon"] ?: message.data["image"]

/** Notes a received push message, giving it back. */
fun RemoteMessage.processMessage(context: Context): RemoteMessage {
    app.core.logMessage(android.util.Log.INFO, "Push message ${messageId ?: ""} with ${data.keys.joinToString()}")
    return this
}

// endregion

// region Keys

/** The key a screen stores its lists under. */
fun screenKey(screen: Screen): String = screen.name.lowercase(Locale.US)

val Screen.displayName: String get() = screenKey(this)

fun Screen.toDisplayName(): String = screenKey(this)

/** A name for a file made from [media] that stays the same for the same media. */
val Media.mediaKey: String get() = (url ?: thumbUrl ?: "").hashCode().toString()

fun Media.fileNameSuffix(): String = "_$mediaKey"

fun uploadFileExtension(media: Media): String = (media.url ?: "").substringAfterLast('.', "jpg").substringBefore('?').lowercase(Locale.US).takeIf { it.length in 2..4 } ?: "jpg"

/** The indices of the pages, from 0. */
fun <T> List<T>.pageIndices(): IntRange = indices

// endregion

// region Font styles

/** Splits a font file name such as "Roboto-BoldItalic" into family and style. */
fun String.parseFontStyle(): Pair<String, String> =
    substringBeforeLast('.').let { name -> if ('-' in name) name.substringBeforeLast('-') to name.substringAfterLast('-') else name to "Regular" }

private val weightNames = mapOf(100 to "Thin", 200 to "ExtraLight", 300 to "Light", 400 to "Regular", 500 to "Medium", 600 to "SemiBold", 700 to "Bold", 800 to "ExtraBold", 900 to "Black")

/** A style such as "700italic" or "regular" as a style name, "BoldItalic" or "Regular". */
fun String.toFontStyleName(): String {
    val italic = isItalicStyle(this)
    val weight = weightNames[getFontWeight(this)] ?: "Regular"
    return if (italic) (if (weight == "Regular") "Italic" else weight + "Italic") else weight
}

/** The weight of a style as the backend writes it, "700", with "italic" added when asked. */
fun String.toFontWeightString(withItalic: Boolean): String = getFontWeight(this).toString() + if (withItalic && isItalicStyle(this)) "italic" else ""

/** The variant name of a style name, such as "700italic" for "BoldItalic" and "regular" for "Regular". */
fun variantName(style: String?): String {
    val weight = getFontWeight(style)
    val italic = isItalicStyle(style)
    return when {
        weight == 400 && italic -> "italic"
        weight == 400 -> "regular"
        else -> "$weight" + if (italic) "italic" else ""
    }
}

fun String.splitCamelCase(): String = replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")

fun parseFloat(text: String): Float? = text.trim().toFloatOrNull()

// endregion

// region Prices and products

/** [price] in US dollars, in the app's locale. */
fun formatUsdPrice(price: Double): String = NumberFormat.getCurrencyInstance(currentLocale).apply { currency = Currency.getInstance("USD") }.format(price)

@JvmName("formatUsdPriceOf")
fun Double.formatUsdPrice(): String = formatUsdPrice(this)

fun formatPrice(price: Double): String = formatUsdPrice(price)

/** The local number format of prices, with [symbol] in place of the currency's. */
fun currencyFormat(symbol: String): DecimalFormat = (NumberFormat.getCurrencyInstance(currentLocale) as DecimalFormat).apply {
    decimalFormatSymbols = decimalFormatSymbols.apply { currencySymbol = symbol }
}

fun getCurrencyFormat(currencyCode: String?): NumberFormat =
    NumberFormat.getCurrencyInstance(currentLocale).apply { currencyCode?.let { runCatching { currency = Currency.getInstance(it.uppercase(Locale.US)) } } }

/** The product ids the remote settings give for [productLine], or [defaults]. */
fun getSubscriptionProductIds(productLine: String, defaults: List<String>): List<String> =
    com.dorderio.app.Dorderio.config?.optJSONObject("products")?.optJSONArray(productLine)?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: defaults

fun configuredSkus(productLine: String, defaults: List<String>): List<String> = getSubscriptionProductIds(productLine, defaults)

/** The product id of [sku] for an edition: the base id with the edition's suffix. */
fun skuWithFlavor(sku: String, flavor: String?): String = if (flavor.isNullOrEmpty() || sku.endsWith(".$flavor")) sku else "$sku.$flavor"

fun String.withFlavor(flavor: String?): String = skuWithFlavor(this, flavor)

fun removeExtension(sku: String, flavor: String?): String = if (flavor.isNullOrEmpty()) sku else sku.removeSuffix(".$flavor")

fun String.appendSuffix(suffix: String?): String = if (suffix.isNullOrEmpty()) this else "$this.$suffix"

// endregion

// region Device and locale

/** An id of this installation, kept across launches. */
fun getUdid(): String = PreferencesKt.getPreferencesByName(null).let { prefs ->
    prefs.getString("prefsKeyUdid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("prefsKeyUdid", it).apply() }
}

fun getUserAgent(): String = "${appName}/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

fun Context.getCountryFromContext(): String? =
    (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let { it.networkCountryIso.ifEmpty { it.simCountryIso } }?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }

/** The country a screen was opened for, from its intent. */
fun getIntentCountry(activity: Activity?): String? = activity?.intent?.getStringExtra("argCountryCode")

/** The language and country the sign-up was opened with, or the device's. */
val Activity.getIntentLocaleAndCountry: Pair<String, String>
    get() = (intent.getStringExtra("argLanguageCode") ?: localeOf(this).first) to (intent.getStringExtra("argCountryCode") ?: localeOf(this).second)

/** The locale the app shows its texts in. */
val locale: Locale get() = currentLocale

/** The locale of a language code such as "en_us", in [country] when given. */
fun localeFor(languageCode: String, country: String?): Locale {
    val parts = languageCode.split('_', '-')
    return Locale(parts[0], country ?: parts.getOrNull(1)?.uppercase(Locale.US) ?: "")
}

@JvmName("localeForCode")
fun String.localeFor(country: String?): Locale = localeFor(this, country)

/** Shows the app's texts in [locale] from now on. */
fun setAppLocale(locale: Locale) {
    Locale.setDefault(locale)
    val resources = appContext.resources
    val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
    @Suppress("DEPRECATION")
    resources.updateConfiguration(configuration, resources.displayMetrics)
}

/** Applies the language and country the user picked, or the device's. */
fun applyDefaultLocale() = setAppLocale(languageCode?.let { localeFor(it, countryCode) } ?: systemLocale)

// endregion

/** [text] with the email addresses in it left out, for the logs. */
fun safeForLogs(text: String): String = text.replace(Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+"), "<email>")
