/*
 * Catalogs, as one enum, the apps and content sources the program deals with: its own sibling
 * apps, pickers such as camera and gallery, cloud stores, social networks and one video
 * transition, each with an icon, a package name and flags. Most behavior per entry comes from
 * constructor defaults and from when-expressions keyed on the entry, while a few entries override
 * title or packageName. Several values read or write default preferences: package overrides,
 * scheduling switches, sign-in scopes and a per-entry state token that getAuthorizationUrl puts
 * into the OAuth request. Installation checks go through PackageManager, with a second path when
 * the first lookup fails unexpectedly.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.callbacks2.AppConfig
import app.core.isReady
import app.core.log
import app.core.logException
import app.core.logIssue
import app.display.Titled
import app.display.defaultPreferences
import app.display.getBoolean
import app.display.getResourceId
import app.display.getString
import app.display.libraryPackage
import app.display.put
import com.dorderio.app.utilities.toPackageName
import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.snakeCaseToTitle
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import java.util.UUID

/**
 * Defaults chain off earlier parameters: monochromaticIcon repeats icon, isSocialNetwork repeats
 * supportsScheduling, and ownApp is true exactly when scheme is non-empty unless passed
 * explicitly, so an entry with a scheme that is not one of the program's own apps must pass ownApp
 * = false, as the two entries near the end do. colorId defaults to 0.
 */
enum class App(
    val icon: Int,
    open val packageName: String = "",
    val scheme: String = "",
    open val huaweiAppGalleryId: Long? = null,
    val monochromaticIcon: Int = icon,
    @ColorRes val colorId: Int = 0,
    val supportsScheduling: Boolean = false,
    val isSocialNetwork: Boolean = supportsScheduling,
    val preferSharingAsPng: Boolean = false,
    val ownApp: Boolean = scheme.isNotEmpty(),
    val beta: App? = null
) : Titled {
    /**
     * Has no scheme, so ownApp is set explicitly; its packageName is libraryPackage, which the
     * gallery-id override below compares against the other entries.
     */
    THIS(R.drawable.app_logo, packageName = libraryPackage, ownApp = true) {
        // Taken from AppConfig instead of the resource lookup in the base title, which a
        // four-letter name like this one would otherwise trigger.
        override val title: String
            get() = AppConfig.appName()

        // Uses the gallery id of the other entry that shares this package
        override val huaweiAppGalleryId: Long?
            get() = values().firstOrNull { it != this && it.packageName == packageName }?.huaweiAppGalleryId
    },

    DORDERIO(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.delgeo.dorderio")), scheme = "dorderio", huaweiAppGalleryId = 101704149, preferSharingAsPng = true),
    /**
     * Reuses every attribute of DORDERIO positionally except packageName, so DORDERIO must stay
     * declared above it and the argument order must match the constructor.
     */
    DORDERIO_PRO(DORDERIO.icon, packageName = toPackageName(StringBuilder("com.dorderio.pro")), DORDERIO.scheme, DORDERIO.huaweiAppGalleryId, DORDERIO.monochromaticIcon, DORDERIO.colorId, DORDERIO.supportsScheduling, DORDERIO.isSocialNetwork, DORDERIO.preferSharingAsPng, DORDERIO.ownApp, DORDERIO.beta),
    WE_BRAND(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.webrand.app")), scheme = "webrand", preferSharingAsPng = true),
    PDF_EDITOR(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.pdf")), scheme = "pdfeditor", huaweiAppGalleryId = 103295005) {
        // Read from default preferences on every access, so a stored override replaces the
        // constructor value at once; with no override, super.packageName gives the constructor
        // value. OWN_APPS reads it only once, when the companion object is initialized.
        override val packageName: String
            get() = defaultPreferences().getString("prefsKeyOverridePdfEditorPackage", null)?.let { toPackageName(StringBuilder(it)) } ?: super.packageName
        override val title: String
            get() = getString(R.string.app_pdf_editor)
    },
    /**
     * Copies the gallery id from PDF_EDITOR, which must therefore stay declared above it; it
     * shares that entry's scheme and title string but has its own package override key.
     */
    PDF_EDITOR_PRO(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.pdf.editor")), scheme = "pdfeditor", huaweiAppGalleryId = PDF_EDITOR.huaweiAppGalleryId) {
        override val packageName: String
            get() = defaultPreferences().getString("prefsKeyOverridePdfEditorProPackage", null)?.let { toPackageName(StringBuilder(it)) } ?: super.packageName
        override val title: String
            get() = getString(R.string.app_pdf_editor)
    },
    VIDEO_EDITOR(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.video")), scheme = "desygnervideo") {
        override val title: String
            get() = getString(R.string.app_video_editor)
    },
    ADVT(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.ads")), scheme = "desygneradvt", huaweiAppGalleryId = 103294973),
    BIZC(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.businesscards")), scheme = "desygnerbizc", huaweiAppGalleryId = 103294235),
    CERT(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.certificates")), scheme = "desygnercert", huaweiAppGalleryId = 103294959),
    COLL(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.collages")), scheme = "desygnercoll"),
    FLYR(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.flyers")), scheme = "desygnerflyr", huaweiAppGalleryId = 103294963),
    GRTC(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.greetings")), scheme = "desygnergrtc"),
    INVT(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.invitations")), scheme = "desygnerinvt", huaweiAppGalleryId = 103294965),
    LOGO(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.logos")), scheme = "desygnerlogo", huaweiAppGalleryId = 103294967),
    MENU(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.menus")), scheme = "desygnermenu", huaweiAppGalleryId = 103294979),
    PHBK(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.photobooks")), scheme = "desygnerphbk"),
    PRES(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.presentations")), scheme = "desygnerpres", huaweiAppGalleryId = 103294977),
    PSTC(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.postcards")), scheme = "desygnerpstc"),
    RSME(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.resumes")), scheme = "desygnerrsme", huaweiAppGalleryId = 103294953),
    SOMP(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.socialposts")), scheme = "desygnersomp", huaweiAppGalleryId = 103294985),
    WATT(R.drawable.dorderio, packageName = toPackageName(StringBuilder("com.dorderio.wattpadcovers")), scheme = "desygnerwatt", huaweiAppGalleryId = 103288719),

    /**
     * Source entries with only an icon: packageName and scheme stay empty, so ownApp is false and
     * they never appear in OWN_APPS.
     */
    SVG(R.drawable.source_svg),
    GIF(R.drawable.ic_gif_24dp),
    CAMERA(R.drawable.ic_photo_camera_24dp),
    MICROPHONE(R.drawable.ic_mic_24dp),
    GALLERY(R.drawable.ic_photo_library_24dp),
    DOCUMENTS(R.drawable.ic_insert_drive_file_black_24dp),
    CLIPBOARD(R.drawable.ic_link_24dp),

    GOOGLE_PHOTOS(R.drawable.source_google_photos, "com.google.android.apps.photos", monochromaticIcon = R.drawable.source_google_photos_monochromatic),
    GOOGLE_DRIVE(R.drawable.source_google_drive, "com.google.android.apps.docs", monochromaticIcon = R.drawable.source_google_drive_monochromatic),
    GOOGLE_PLUS(R.drawable.source_google_monochromatic, "com.google.android.apps.plus"),
    ONEDRIVE(R.drawable.source_onedrive, "com.microsoft.skydrive") {
        override val title: String
            get() = "OneDrive"
    },
    DROPBOX(R.drawable.source_dropbox, "com.dropbox.android"),

    /**
     * supportsScheduling = true also makes isSocialNetwork true through its default;
     * isSchedulingEnabled still needs the per-entry preference.
     */
    INSTAGRAM(R.drawable.source_instagram, "com.instagram.android", colorId = R.color.instagram_red_orange, supportsScheduling = true) {
        override val title: String
            get() = getString(R.string.instagram)
    },
    FACEBOOK(R.drawable.source_facebook, "com.facebook.katana", colorId = com.facebook.R.color.com_facebook_blue, supportsScheduling = true) {
        override val title: String
            get() = getString(R.string.facebook)
    },
    /**
     * The lite variants set isSocialNetwork directly while supportsScheduling stays false, so they
     * never report scheduling or direct posting.
     */
    FACEBOOK_LITE(R.drawable.source_facebook, "com.facebook.lite", isSocialNetwork = true) {
        override val title: String
            get() = getString(R.string.facebook) + " Lite"
    },
    TWITTER(R.drawable.source_twitter, "com.twitter.android", colorId = R.color.twitter_blue, supportsScheduling = true) {
        override val title: String
            get() = getString(R.string.twitter)
    },
    TWITTER_LITE(R.drawable.source_twitter, "com.twitter.android.lite", isSocialNetwork = true) {
        override val title: String
            get() = getString(R.string.twitter)
    },
    PINTEREST(R.drawable.source_pinterest, "com.pinterest", colorId = R.color.pinterest_red, supportsScheduling = true) {
        override val title: String
            get() = getString(R.string.pinterest)
    },
    PINTEREST_LITE(R.drawable.source_pinterest, "com.pinterest.twa", isSocialNetwork = true) {
        override val title: String
            get() = getString(R.string.pinterest)
    },
    TUMBLR(R.drawable.source_tumblr, "com.tumblr", isSocialNetwork = true),
    LINKEDIN(R.drawable.source_linkedin, "com.linkedin.android", colorId = R.color.linkedin_blue, supportsScheduling = true) {
        override val title: String
            get() = "LinkedIn"
    },
    LINKEDIN_LITE(R.drawable.source_linkedin, "com.linkedin.android.lite", isSocialNetwork = true) {
        override val title: String
            get() = "LinkedIn"
    },
    SNAPCHAT(R.drawable.source_snapchat, "com.snapchat.android", isSocialNetwork = true, preferSharingAsPng = true),
    YOUTUBE(R.drawable.source_youtube, "com.google.android.youtube", colorId = R.color.youtube_red) {
        override val title: String
            get() = "YouTube"
    },

    /**
     * Declared before WATTPAD because that entry passes it as beta; ownApp is false even though a
     * scheme is set, and the icon id is 0.
     */
    WATTPAD_BETA(0, packageName = "wp.wpbeta", scheme = "wattpad", ownApp = false),
    WATTPAD(0, packageName = "wp.wattpad", scheme = "wattpad", ownApp = false, beta = WATTPAD_BETA),
    /**
     * Icon and title both come from the FADE video-part type, with its icon id asserted non-null.
     */
    TRANSITION_FADE(VideoPart.Type.FADE.iconId!!) {
        override val title: String
            get() = getString(VideoPart.Type.FADE.addTextId)
    };

    /**
     * For names of exactly four letters, such as INVT or LOGO, builds a string resource name from
     * toLowerCaseName() wrapped as app_..._full and looks it up; if that throws, the error is
     * logged and the title falls back to getDescription(). Names of any other length go straight
     * to getDescription(), and entries that override title skip this entirely.
     */
    open val title: String
        get() = if (name.length == 4) {
            try {
                getString("app_${toLowerCaseName()}_full".getResourceId("string"))
            } catch (t: Throwable) {
                logException(t)
                getDescription()
            }
        } else getDescription()

    /**
     * Derived from the constant name, so renaming a constant changes every title that falls back
     * here.
     */
    override fun getDescription(): String = name.snakeCaseToTitle()

    override fun getName(): String = name

    /**
     * Follows declaration position, so moving a constant changes its order value.
     */
    override fun getOrder(): Int = ordinal

    val urlScheme: String
        get() = when (this) {
            PINTEREST -> "pdk$appKey://"
            else -> ""
        }

    /**
     * Uses the gallery id when present, else the Play listing for packageName; for example ADVT,
     * with id 103294973, gives the AppGallery page ending in C103294973, while COLL, with no id,
     * gives its Play page. Both values go through the open getters, so the overrides of
     * packageName and huaweiAppGalleryId apply.
     */
    val storeUrl: String
        get() = (huaweiAppGalleryId?.let { "https://appgallery.huawei.com/app/C$it" } ?:
        "https://play.google.com/store/apps/details?id=$packageName")

    val stateToken: String
        get() {
            // The token is created once per constant name and then reused from prefs for as long
            // as that key exists.
            if (prefs.contains("prefsKeyStateTokenFor_$name"))
                return prefs.getString("prefsKeyStateTokenFor_$name")

            // The token is libraryPackage, a colon and the Int hash of a random UUID string, which
            // may be negative.
            val stateToken = "$libraryPackage:${UUID.randomUUID().toString().hashCode()}"
            prefs.put("prefsKeyStateTokenFor_$name", stateToken)

            return stateToken
        }

    val isFacebook: Boolean
        get() = this == FACEBOOK

    val hasProfiles: Boolean
        get() = this == TWITTER || this == PINTEREST || this == LINKEDIN

    /**
     * Both the constructor flag and the per-name boolean preference must be true; entries without
     * supportsScheduling ignore the preference.
     */
    val isSchedulingEnabled: Boolean
        get() = supportsScheduling && defaultPreferences().getBoolean("prefsKeySchedulingEnabledTo_$name")

    /**
     * Chooses the label for adding accounts: TWITTER, PINTEREST and LINKEDIN get add_profile,
     * FACEBOOK gets add_page, and every other entry gets add_reminders.
     */
    @get:StringRes
    val addTextRes: Int
        get() = when {
            hasProfiles && isFacebook -> R.string.add_profile_or_page
            hasProfiles -> R.string.add_profile
            isFacebook -> R.string.add_page
            else -> R.string.add_reminders
        }

    /** The key that the brand integrations name this network's service by. */
    val serviceKey: String get() = appKey

    /**
     * Read from string resources for three networks; every other entry gets an empty string, which
     * then also flows into serviceKey, urlScheme and the client_id of getAuthorizationUrl.
     */
    val appKey
        get() = when (this) {
            INSTAGRAM -> getString(R.string.instagram_key)
            PINTEREST -> getString(R.string.pinterest_key)
            LINKEDIN -> getString(R.string.linkedin_key)
            else -> ""
        }

    val logoutUrl
        get() = when (this) {
            INSTAGRAM -> "https://instagram.com/accounts/logout/"
            LINKEDIN -> "https://www.linkedin.com/m/logout/"
            else -> ""
        }

    /** The backend posts to this network through its API; Instagram posts are finished in its app on a device. */
    fun canPostDirectly(): Boolean = supportsScheduling && this != INSTAGRAM

    /** A post to this network needs no device to finish it: the same networks as [canPostDirectly]. */
    fun canPostWithoutDevice(): Boolean = canPostDirectly()

    /**
     * Builds base?response_type=code&client_id=appKey&state=stateToken&redirect_uri=redirectUri,
     * then adds a scope for PINTEREST and LINKEDIN only. For entries outside the three networks
     * the base is empty, so the result starts with ?. redirectUri is inserted exactly as given,
     * with no encoding here.
     */
    fun getAuthorizationUrl(redirectUri: String) = StringBuilder().apply {
        val base = when (this@App) {
            INSTAGRAM -> "https://api.instagram.com/oauth/authorize/"
            PINTEREST -> "https://api.pinterest.com/oauth/"
            LINKEDIN -> "https://www.linkedin.com/oauth/v2/authorization"
            else -> ""
        }

        // Reading stateToken stores a new token in prefs on the first call for this entry, so
        // later calls embed the same state.
        append("$base?response_type=code&client_id=$appKey&state=$stateToken&redirect_uri=$redirectUri")

        val scope = when (this@App) {
            // A stored scope preference replaces the default list as a whole; the LinkedIn default
            // is already joined with %20 while the Pinterest default uses commas.
            PINTEREST -> "&scope=${defaultPreferences().getString("prefsKeySignInScopeFor_$name", "read_public,write_public")}"
            LINKEDIN -> "&scope=${defaultPreferences().getString("prefsKeySignInScopeFor_$name", "r_emailaddress%20r_basicprofile%20r_liteprofile%20w_member_social")}"
            else -> ""
        }

        append(scope)
    }.toString()

    /**
     * Entries that need no external package report true; CAMERA asks for any camera feature;
     * everything else checks its packageName, including overrides read from preferences.
     */
    fun isInstalled(context: Context): Boolean = when (this) {
        THIS, SVG, GALLERY, DOCUMENTS, CLIPBOARD -> true
        CAMERA -> context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        else -> isPackageEnabled(packageName, context)
    }

    /**
     * isReady is checked first, so requireActivity, which throws when the fragment has no
     * activity, is only reached when isReady is true.
     */
    fun isInstalledFor(fragment: Fragment) = fragment.isReady && isInstalled(fragment.requireActivity())

    /** Opens this app, or its store page when it isn't installed. */
    fun launch(activity: android.app.Activity) = activity.openApp(this)

    companion object {
        /** Package names of all own apps. */
        val OWN_APPS = values().asSequence().filter(App::ownApp).map(App::packageName).toList().toTypedArray()

        // getPackageInfo throws NameNotFoundException for an absent package, which is logged at
        // level 2 and gives false; otherwise the result is the enabled flag of the application
        // info.
        fun isPackageEnabled(packageName: String, context: Context) = try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            context.packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            log(2, "Error resolving $packageName", e)
            false
        } catch (t: Throwable) {
            // Any other failure is reported and retried another way: the package must have a
            // launch intent and be enabled, and a failure there also gives false.
            logIssue("Error resolving $packageName", t)
            try {
                context.packageManager.getLaunchIntentForPackage(packageName) != null && context.packageManager.getApplicationInfo(packageName, 0).enabled == true
            } catch (t: Throwable) {
                logIssue("Error resolving $packageName", t)
                false
            }
        }
    }
}
