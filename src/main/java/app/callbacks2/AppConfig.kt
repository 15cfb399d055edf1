package app.callbacks2

import app.dialogs.ServerUrls
import app.model.Address
import app.model.FontFamily
import com.dorderio.app.BottomTab
import com.dorderio.app.BuildConfig
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.microApp
import com.dorderio.core.util.appContext
import com.dorderio.invitations.R
import java.util.concurrent.TimeUnit

/**
 * The fixed settings of this build: names, contacts, links, store products, hosts and the
 * per-country address rules. What the backend may change at run time lives in Dorderio.config.
 */
object AppConfig {
    @JvmField
    val instance = this

    // region Names and contacts

    val appName: String get() = appContext.getString(R.string.app_name)

    fun appName(): String = appName

    val name: String get() = appName

    fun name(): String = appName

    val proName: String get() = "$appName Pro"

    fun displayName(): String = appName

    val version: String get() = BuildConfig.VERSION_NAME

    val supportEmail: String get() = appContext.getString(R.string.support_at_app_com)

    fun supportEmail(): String = supportEmail

    fun supportContact(): String = supportEmail

    fun supportName(): String = supportEmail

    val contactEmail: String get() = supportEmail

    val contactName: String get() = supportEmail

    fun contactName(): String = contactName

    val contactAddress: String get() = supportEmail

    // endregion

    // region Build

    val release: Boolean get() = BuildConfig.BUILD_TYPE == "release" && !BuildConfig.DEBUG

    val isRelease: Boolean get() = release

    /** The staging backend: a release build that is not live yet. */
    val preRelease: Boolean get() = ServerUrls.isStaging

    val beta: Boolean get() = BuildConfig.VERSION_NAME.contains("beta")

    val isLive: Boolean get() = ServerUrls.isProduction

    /** When these settings last changed; a newer saved config update reloads the fonts. */
    const val updatedAt: Long = 1_700_000_000_000L

    // endregion

    // region Links

    val termsUrl: String get() = ServerUrls.INSTANCE.baseUrl + "terms"

    fun termsUrl(): String = termsUrl

    val privacyUrl: String get() = ServerUrls.INSTANCE.baseUrl + "privacy"

    fun privacyUrl(): String = privacyUrl

    fun termsText(): String = termsUrl

    fun privacyText(): String = privacyUrl

    val upgradeUrl: String get() = ServerUrls.INSTANCE.baseUrl + "pricing/?upgrade"

    fun upgradeUrl(): String = upgradeUrl

    fun businessUpgradeUrl(): String = ServerUrls.INSTANCE.baseUrl + "pricing/?business"

    fun apiBase(): String = ServerUrls.INSTANCE.apiBaseUrl()

    fun helpCenterUrl(): String? = "https://help.app.example"

    fun zendeskUrl(): String? = helpCenterUrl()

    const val shutterstockName = "Shutterstock"

    val shutterstockLicenseUrl = "https://www.shutterstock.com/license"

    fun shutterstockLicenseUrl(): String = shutterstockLicenseUrl

    const val referralLimit = 3

    /** Whether the stock images of the marketplace are offered. */
    fun isStockEnabled(): Boolean = com.dorderio.app.utilities.isShutterstockEnabled()

    // endregion

    // region Setup and navigation

    /** The brand kit setup dialogs, in order. */
    val flow: List<DialogScreen> = listOf(
        DialogScreen.SETUP_PLACEHOLDERS_COMPANY,
        DialogScreen.SETUP_PLACEHOLDERS_COLORS,
        DialogScreen.SETUP_PLACEHOLDERS_FONTS,
        DialogScreen.SETUP_PLACEHOLDERS_LOGOS,
        DialogScreen.SETUP_PLACEHOLDERS_CONTACT
    )

    /** The screens a custom setup shows instead of the user type question; none by default. */
    val setupScreens: List<DialogScreen> = listOf()

    /** The screens the brand kit placeholders lead to. */
    val flags: List<Screen> = listOf(Screen.BRAND_KIT)

    fun tabs(): List<BottomTab> = BottomTab.values().filter { it.isAvailable() }

    // endregion

    // region Formats

    /** The format and section keys of this edition, null for the full app. */
    val formatKeys: Array<String> get() = microApp?.formatKeys ?: arrayOf()

    /** The edition's keys, with the user's own formats (My formats), which every edition offers. */
    val formatIds: Collection<String>? get() = microApp?.formatKeys?.toList()?.plus("CUSTOM_FORMATS")

    val creationFormatsSectionKeys: Collection<String>? get() = formatIds

    val allowedUnits: Collection<String>? get() = formatIds

    fun appFormats(): List<String>? = formatIds?.toList()

    /** The company keys of a white-label edition; none for this one. */
    val companyKeys: Array<String>? = null

    val supportedUnits = arrayOf("px", "in", "mm", "cm")

    /** Labels of the export formats, by lower-case [com.dorderio.app.network.Format] name. */
    @JvmField
    val formatNames = mapOf("jpg" to "JPG", "png" to "PNG", "pdf" to "PDF", "doc" to "PDF", "mp4" to "MP4")

    object VideoExtension {
        fun values() = arrayOf("mp4", "gif")
    }

    val videoFormats = mapOf("MP4" to "mp4", "GIF" to "gif")

    val sizeOptionsByExtension: Map<String, List<Size>> = mapOf(
        "mp4" to listOf(Size(1920, 1080), Size(1280, 720), Size(854, 480)),
        "gif" to listOf(Size(640, 360), Size(480, 270))
    )

    /** The longest video that may be uploaded; 0 for no limit. */
    val maxVideoDuration: Long = TimeUnit.MINUTES.toMillis(10)

    val mimeTypes = mapOf(
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "svg" to "image/svg+xml",
        "mp4" to "video/mp4",
        "mp3" to "audio/mpeg",
        "ttf" to "font/ttf",
        "otf" to "font/otf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "ai" to "application/postscript"
    )

    /** Where rendered videos are kept, by kind. */
    val folderPaths = mapOf("video" to "Movies", "gif" to "Pictures")

    /** The extensions a rendered project may have, by kind. */
    val fileTypes = mapOf("video" to "mp4", "gif" to "gif")

    // endregion

    // region Fonts

    val defaultFonts: List<FontFamily> get() = fontFamilies

    /** The fonts the app ships. */
    val fontFamilies: List<FontFamily> by lazy {
        listOf(FontFamily("Nunito").apply {
            styles = mutableMapOf("Regular" to "nunito", "Bold" to "nunito_bold", "Italic" to "nunito_italic", "Bold Italic" to "nunito_bold_italic")
        })
    }

    // endregion

    // region Store products

    val productIds: List<String> = listOf("com.dorderio.pro.monthly.2", "com.dorderio.pro.yearly.2")

    val products: List<String> get() = productIds

    fun newProductsForNicePricing(): List<String> = productIds

    val legacyProducts: List<String>? = listOf("com.dorderio.pro.monthly.1", "com.dorderio.pro.yearly.1")

    val proSkus: List<String> get() = productIds + "pro.lifetime.1"

    val subscriptionSkus: List<String>? get() = productIds

    fun subscriptionIds(): List<String> = productIds + legacyProducts.orEmpty()

    val oneTimeSkus: List<String>? = listOf("pro.lifetime.1")

    val creditPacks: List<String> = listOf("credits.1.1", "credits.2.1", "credits.3.1")

    // endregion

    // region Hosts

    /** Storage host formats by region, filled with the host name. */
    @JvmField
    val regionKeys = mapOf("virginia" to "https://%s/", "singapore" to "https://%s/")

    /** Thumbnail base URLs by master bucket. */
    @JvmField
    val baseUrls = mapOf("virginia.assets.example" to "https://static.assets.example/virginia")

    /** Thumbnail URL formats by bucket, filled with the master bucket. */
    @JvmField
    val formatStrings = mapOf("virginia" to "https://%s")

    /** Parts of thumbnail URLs that have a fallback. */
    @JvmField
    val urlPatterns = mapOf("thumbnails" to "/344/", "previews" to "/877/")

    val imageHosts = mapOf("static" to "static.assets.example", "virginia" to "virginia.assets.example")

    val cloudFrontHosts = mapOf("static" to "static.assets.example")

    /** Preview hosts by the last part of a master bucket, filled with the domain. */
    val mappings = mapOf("example" to "https://static.%s/previews/")

    val hosts = mapOf("placeholders" to "https://%s/placeholders")

    /** Upload bucket URL formats by bucket region, filled with the bucket. */
    val bucketFormats = mapOf("virginia" to "https://s3.amazonaws.com/%s/uploads", "singapore" to "https://s3.amazonaws.com/%s/uploads")

    // endregion

    // region Languages and countries

    val languageOrder = listOf("en", "es", "pt", "fr", "de", "it", "nl", "ru", "ja", "zh")

    val defaultSupportedLanguages = setOf("en_us", "es_es", "pt_br", "fr_fr", "de_de", "it_it")

    val countriesRequiringState = setOf("US", "CA", "AU", "BR", "MX", "IN")

    @JvmField
    val stateCountries: Set<String> = countriesRequiringState

    @JvmField
    val countriesRequiringRegion: Set<String> = countriesRequiringState + setOf("CN", "JP", "IT", "ES")

    @JvmField
    val taxRequirements: Map<String, Address.TaxRequirement> = mapOf(
        "US" to Address.TaxRequirement(false, false, false, true, true, "State tax ID", null, null, 128),
        "BR" to Address.TaxRequirement(true, true, true, false, false, null, "CPF", "CNPJ", 0),
        "IN" to Address.TaxRequirement(false, true, true, false, false, null, "GSTIN", null, 128)
    )

    @JvmField
    val postcodeRegexes: Map<String, Regex> = mapOf(
        "US" to Regex("\\d{5}(-\\d{4})?"),
        "CA" to Regex("[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d"),
        "GB" to Regex("[A-Za-z]{1,2}\\d[A-Za-z\\d]? ?\\d[A-Za-z]{2}"),
        "DE" to Regex("\\d{5}"),
        "FR" to Regex("\\d{5}"),
        "NL" to Regex("\\d{4} ?[A-Za-z]{2}")
    )

    // endregion
}
