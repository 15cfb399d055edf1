package app.dialogs

import app.callbacks2.AppConfig
import com.dorderio.app.BuildConfig

/**
 * The hosts of [ServerUrls] as Kotlin callers read them, each both as a property and as a call,
 * for the environment in use. Kotlin files import this object under the name ServerUrls.
 */
object Hosts {
    private val urls: ServerUrls get() = ServerUrls.INSTANCE

    var isProduction: Boolean
        get() = ServerUrls.isProduction
        set(value) { ServerUrls.isProduction = value }

    var isStaging: Boolean
        get() = ServerUrls.isStaging
        set(value) { ServerUrls.isStaging = value }

    val jsonMediaType get() = ServerUrls.jsonMediaType

    /** The web app's host; the environment override applies. */
    val baseUrl: String get() = urls.baseUrl

    fun baseUrl(): String = baseUrl

    val apiBaseUrl: String get() = urls.apiBaseUrl()

    fun apiBaseUrl(): String = apiBaseUrl

    val apiUrl: String get() = apiBaseUrl

    fun apiUrl(): String = apiBaseUrl

    val apiHost: String get() = apiBaseUrl

    fun current(): String = apiBaseUrl

    /** The marketplace search runs on the API host. */
    fun marketplace(): String = apiBaseUrl

    /** The brand/companies endpoints live on the web app's host. */
    val brandApiUrl: String get() = baseUrl

    val homeUrl: String get() = baseUrl

    val businessHomeUrl: String get() = baseUrl

    val premiumUrl: String get() = urls.premiumUrl()

    val webrandUrl: String get() = "https://webrand.example/"

    fun webrandUrl(): String = webrandUrl

    val staticUrl: String get() = urls.staticUrl()

    val s3BucketUrl: String get() = urls.s3BucketUrl()

    val s3PdfTtlMillis: Long get() = urls.s3PdfTtlMillis

    val environmentName: String get() = urls.environmentName

    fun parserUrl(): String = urls.parserBootUrl()

    val pdfAddonsUrl: String get() = urls.pdfAddonsUrl()

    val pdfServiceUrl: String get() = pdfAddonsUrl

    /** The bucket that uploads go to, and its URL. */
    val inkiveDomain: String get() = urls.storageDomain()

    val inkiveHost: String get() = "https://$inkiveDomain"

    /** The domain of the preview hosts (see AppConfig.mappings). */
    val domain: String get() = "assets.example"

    /** Page image URL formats by the first part of the master bucket. */
    val imageUrlFormats: Map<String, String> get() = AppConfig.formatStrings

    val BASE_HTTPS_URL: String get() = BuildConfig.BASE_HTTPS_URL

    /** How long the remote config is kept before it is fetched again. */
    val configUpdateInterval: Long get() = ServerUrls.thirtyMinutesMillis

    /** How long the cached formats are kept before they are fetched again. */
    val formatsUpdateInterval: Long get() = ServerUrls.oneDayMillis
}
