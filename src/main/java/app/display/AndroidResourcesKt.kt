/*
 * Resolves colors, drawables, strings, dimensions and display values through process-wide mutable
 * globals, chiefly defaultResources and textResources, and sets up padding from window insets.
 * updateResources or initResources must run before most helpers, because they dereference those
 * globals with !! and throw when the globals are unset. Color lookups funnel through
 * getThemeColor, which returns a fallback taken from getColorResource when the theme lacks the
 * attribute. The toolbar color helpers apply Config overrides on top of the theme colors. The
 * inset helpers install listeners that add system insets to the padding captured when the listener
 * is installed.
 */
package app.display

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.annotation.AttrRes
import androidx.annotation.BoolRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.Dimension
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import app.core.isAttached
import app.core.logError
import app.core.logThrowable
import app.core.logWarning
import app.core.toolbarActivity
import app.system.inputMethodManager
import com.dorderio.invitations.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.google.gson.Gson
import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

var appName: String? = null
var appVersion: String? = null
var libraryPackage = "com.dorderio.core"
var defaultResources: Resources? = null
var textResources: Resources? = null
var numberFormat: NumberFormat? = null
var cachedDecimalFormatSymbols: DecimalFormatSymbols? = null
var cachedAccentColor = 0
/**
 * Each write also copies the value into ResourceHelper.primaryColor, so the two match only when
 * updated through this property.
 */
var cachedPrimaryColor = 0
    set(value) { field = value; ResourceHelper.primaryColor = value }
/**
 * 0f means the value is not loaded yet; toolbarElevation reloads it on every call while it is
 * still 0f.
 */
var cachedToolbarElevation = 0f
var gson = Gson()

var externalDirectory = File("")
/**
 * Holds no value here; reads and writes go straight to ResourceHelper.
 */
var cacheDirectory: File get() = ResourceHelper.cacheDirectory; set(value) { ResourceHelper.cacheDirectory = value }

var useSystemTheme: Boolean get() = ResourceHelper.useSystemTheme; set(value) { ResourceHelper.useSystemTheme = value }

/**
 * The resolved attribute value is used as the style to read attrId from. The array is recycled
 * only after the drawable at index 0 is read. Returns null when the theme has no such attribute.
 */
fun Context.getThemeDrawable(@AttrRes attrId: Int): Drawable? {
    val outValue = TypedValue()
    val theme = theme
    return if (theme.resolveAttribute(attrId, outValue, true)) {
        val typedArray = theme.obtainStyledAttributes(outValue.data, intArrayOf(attrId))
        typedArray.getDrawable(0).also { typedArray.recycle() }
    } else
        null
}

/**
 * A null receiver falls back to defaultResources with no theme. Throws when the drawable is null
 * or when defaultResources is unset.
 */
fun Context?.loadDrawable(@DrawableRes drawableId: Int): Drawable {
    val resources = this?.resources ?: defaultResources!!
    return ResourcesCompat.getDrawable(resources, drawableId, this?.theme)!!
}

/**
 * Tries three locations in order: the public directory, the storage root plus subfolder, then the
 * app-specific external directory. Each failure is logged before moving on. The result of mkdirs
 * is not checked, so a returned File is not known to exist.
 */
fun Context.getExternalFolder(subfolder: String): File {
    var file = try {
        Environment.getExternalStoragePublicDirectory(subfolder)?.apply { mkdirs() }
    } catch (t: Throwable) {
        logError(t)
        null
    }

    if (file == null) {
        file = try {
            File(Environment.getExternalStorageDirectory(), subfolder).apply { mkdirs() }
        } catch (t: Throwable) {
            logError(t)
            null
        }

        if (file == null) {
            file = try {
                getExternalFilesDir(subfolder)?.apply { mkdirs() }
            } catch (t: Throwable) {
                logError(t)
                null
            }

            if (file == null)
                // The last fallback neither catches exceptions nor calls mkdirs.
                file = File(Environment.getExternalStorageDirectory(), subfolder)
        }
    }

    return file
}

val Fragment.isBottomInsetHeightNonZero: Boolean
    get() {
        // Reads only tappable-element insets from the decor view's root insets. A detached
        // fragment or unknown insets both give false.
        val insets: Insets? = activity?.window?.decorView?.let { ViewCompat.getRootWindowInsets(it) }
            ?.getInsets(WindowInsetsCompat.Type.tappableElement())

        return (insets?.bottom ?: 0) > 0
    }

val Fragment.isTranslucentNavigation: Boolean
    get() = toolbarActivity?.hasTranslucentNavigationFlag ?: false

val ToolbarActivity.hasTranslucentNavigationFlag: Boolean
    get() = ((window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0

/**
 * Passes a fixed log level to parseHexColor, which uses it when a parse fails.
 */
val String?.parseColor: Int? get() = parseHexColor(6)

val isAtLeastNougat get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

/**
 * Resources.getIdentifier returns 0 when no resource matches, so callers must treat 0 as not
 * found.
 */
fun String.getResourceId(defType: String?, packageName: String? = libraryPackage): Int =
    defaultResources!!.getIdentifier(this, defType, packageName)

val defaultConfiguration: Configuration
    get() = defaultResources!!.configuration

/**
 * Formats with at most 4 fraction digits and no grouping. For example, 1234.56789 becomes
 * 1234.5679 in a locale using '.', and 2.0 becomes 2.
 */
fun formatDecimal(value: Double): String {
    initNumberFormat()
    return numberFormat!!.format(value)
}

fun formatFloat(value: Float): String = formatDecimal(value.toDouble())

fun formatInt(value: Int): String = "%d".format(value)

fun formatLong(value: Long): String = "%d".format(value)

fun getAccentColor(context: Context?): Int = context.getThemeColor(
    R.attr.colorAccent,
    context.getColorResource(R.color.accent)
)

fun getAccentForegroundColor(context: Context?): Int = context.getThemeColor(
    R.attr.colorAccentForeground,
    context.getColorResource(R.color.accentForeground)
)

/**
 * A detached fragment has a null activity, so the theme lookup returns the fallback, which is then
 * read from defaultResources.
 */
fun getPrimaryColor(fragment: Fragment): Int = fragment.activity.getThemeColor(
    R.attr.colorPrimary,
    fragment.activity.getColorResource(R.color.primary)
)

val Context.isArcDevice: Boolean
    get() {
        return try {
            // True when the device name has a cheets prefix or suffix, or when the system feature
            // is present. Any exception gives false.
            Regex(".+_cheets|cheets_.+").matches(Build.DEVICE) || packageManager.hasSystemFeature("org.chromium.arc.device_management")
        } catch (t: Throwable) {
            logError(t)
            false
        }
    }

@get:Dimension
val Int.pxToDp: Int
    get() = if (this == 0) {
        0
    } else {
        (this / displayMetrics2.density).toInt()
    }

val Int.resourcesString: String
    get() = textResources!!.getString(this)

/** Screen size for the given orientation (or the current one if null), in dp or converted to px. */
fun Configuration.screenSize(inDp: Boolean, orientation: Int?): Point {
    // Landscape takes the longer side as the width. Any other non-null value, portrait included,
    // takes the shorter side. For example, a 411x731 dp screen asked for landscape gives 731x411.
    val dpWidth = when (orientation) {
        null -> screenWidthDp
        Configuration.ORIENTATION_LANDSCAPE -> max(screenWidthDp, screenHeightDp)
        else -> min(screenWidthDp, screenHeightDp)
    }
    val dpHeight = when (orientation) {
        null -> screenHeightDp
        Configuration.ORIENTATION_LANDSCAPE -> min(screenWidthDp, screenHeightDp)
        else -> max(screenWidthDp, screenHeightDp)
    }

    // Conversion to px goes through dpToPxInt, so it truncates and uses the density of
    // defaultResources.
    return Point(if (!inDp) dpWidth.dpToPxInt else dpWidth, if (!inDp) dpHeight.dpToPxInt else dpHeight)
}

val Context?.surfaceColor: Int
    get() = getThemeColor(R.attr.colorSurface, getColorResource(R.color.backgroundLight))

val View.surfaceColor: Int get() = context.surfaceColor

val Fragment.surfaceColor: Int get() = activity.surfaceColor

/**
 * Direction comes from the global isRtl, not from the view that receives the insets.
 */
val WindowInsetsCompat.end: Int get() = if (isRtl) systemWindowInsetLeft else systemWindowInsetRight

val WindowInsetsCompat.start: Int get() = if (isRtl) systemWindowInsetRight else systemWindowInsetLeft

/**
 * A Config toolbar color, adjusted for contrast, wins over the theme accent.
 */
fun getToolbarAccentColor(context: Context?): Int = context.configuredAccentColorOrNull ?: getAccentColor(context)

fun getPrimaryIconColor(context: Context?): Int = context.getThemeColor(
        android.R.attr.textColorPrimary,
        context.getColorResource(R.color.iconActive)
    )

fun getSecondaryIconColor(context: Context?): Int = context.getThemeColor(
    android.R.attr.textColorSecondary,
    context.getColorResource(R.color.iconInactive)
)

val View.titleColor: Int
    get() = context.getThemeColor(R.attr.colorTitle, context.getColorResource(R.color.title))

@get:Dimension
val Float.dpToPx: Float
    get() = if (this == 0f)
        0f
    else
        displayMetrics2.density * this

@get:Dimension
val Int.dpToPxInt: Int
    get() = toFloat().dpToPx.toInt()

val Context.activity: Activity?
    get() {
        var context = this

        // Unwraps nested wrappers until it reaches an Activity. An application context or a plain
        // Context gives null.
        while (context is ContextWrapper) {
            if (context is Activity)
                return context

            context = context.baseContext
        }

        return null
    }

@get:Dimension
val toolbarElevation: Float
    get() {
        // A dimension that really is 0 is never cached and is re-read on every call.
        if (cachedToolbarElevation == 0f)
            cachedToolbarElevation = defaultResources!!.getDimension(R.dimen.toolbar_elevation)

        return cachedToolbarElevation
    }

val releasePackageName: String get() = libraryPackage.removeSuffix(".debug")

/** Parses 3, 6 or 8 hex digits, with or without '#'; of 8 digits the first two are dropped. */
fun String?.parseHexColor(logLevel: Int): Int? {
    // Null or empty input returns null without logging. Lengths other than 3, 6 or 8 also give
    // null without logging.
    if (this != null && isNotEmpty()) {
        try {
            // Every '#' is removed before trimming, so " #fff" becomes "fff".
            val hex = replace("#", "").trim()
            return when (hex.length) {
                // Each digit is doubled: "f0a" becomes "#ff00aa".
                3 -> Color.parseColor("#${hex[0]}${hex[0]}${hex[1]}${hex[1]}${hex[2]}${hex[2]}")
                6 -> Color.parseColor("#$hex")
                // "80ff0000" becomes "#ff0000", which parses as an opaque color.
                8 -> Color.parseColor("#${hex.removeRange(0, 2)}")
                else -> null
            }
        } catch (e: Throwable) {
            // Color.parseColor throws on non-hex digits; the error is logged here and null is
            // returned.
            logThrowable(logLevel, e)
        }
    }

    return null
}

fun getBoolResource(@BoolRes id: Int): Boolean = defaultResources!!.getBoolean(id)

// region Keyboard

fun Context.hideKeyboard(view: View? = null): Boolean {
    // An unattached view has no window token. The token of the activity's focused view is used
    // instead.
    var windowToken = view?.windowToken

    if (view == null || windowToken == null) {
        // Try to find the view currently having focus
        windowToken = activity?.window?.currentFocus?.windowToken
    }

    // Returns the input method manager's result, or false when no token was found.
    return if (windowToken != null)
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    else
        false
}

/**
 * A null context counts as false.
 */
fun View.hideKeyboard() = context?.hideKeyboard(this) == true

// endregion

fun getToolbarAccentForegroundColor(context: Context?): Int =
    Config.toolbarTextColor ?: getAccentForegroundColor(context)

val View.toolbarAccentForegroundColor: Int get() = getToolbarAccentForegroundColor(context)

/**
 * Either field being null rebuilds both, so they always come from the same format. The default
 * locale is read only on the first build; later locale changes are not picked up. The cast throws
 * if the platform format is not a DecimalFormat.
 */
fun initNumberFormat() {
    if (numberFormat == null || cachedDecimalFormatSymbols == null) {
        val format = (NumberFormat.getInstance() as DecimalFormat).apply {
            isDecimalSeparatorAlwaysShown = false
            isGroupingUsed = false
            maximumFractionDigits = 4
        }

        numberFormat = format
        cachedDecimalFormatSymbols = format.decimalFormatSymbols
    }
}

fun getOnPrimaryColor(context: Context?): Int = context.getThemeColor(
    R.attr.colorOnPrimary,
    context.getColorResource(R.color.primaryForeground)
)

/** The themed on-primary color, or null when it equals the default one. */
fun getCustomOnPrimaryColorOrNull(context: Context?): Int? {
    val color = getOnPrimaryColor(context)
    // A theme that sets the same value as the default resource explicitly still yields null.
    return if (color != context.getColorResource(R.color.primaryForeground)) color else null
}

val Context.isDarkTheme: Boolean
    get() = isNightMode || !getThemeColor(android.R.attr.windowBackground, Color.WHITE).isLightColor

fun View.getViewColor(@ColorRes id: Int): Int = context.getColorResource(id)

fun Fragment.getFragmentColor(@ColorRes id: Int): Int = activity.getColorResource(id)

// region Light & dark colors

@ColorInt
fun Context?.getThemeColor(@AttrRes attrId: Int, @ColorInt defaultColor: Int): Int {
    // A null context, a missing theme or an unresolved attribute all return defaultColor
    // unchanged.
    var color = defaultColor
    val theme = this?.theme

    if (theme != null) {
        val outValue = TypedValue()

        if (theme.resolveAttribute(attrId, outValue, true)) {
            val typedArray = theme.obtainStyledAttributes(outValue.data, intArrayOf(attrId))

            try {
                // A plain color is read first. If that throws, the default of a color state list
                // is tried, and defaultColor is kept when both fail.
                color = typedArray.getColor(0, color)
            } catch (t: Throwable) {
                logWarning(t)

                // Fall back to the default color of a color state list
                val stateListColor = try {
                    typedArray.getColorStateList(0)?.defaultColor
                } catch (t1: Throwable) {
                    logWarning(t1)
                    null
                }

                if (stateListColor != null)
                    color = stateListColor
            }

            // Both failures are caught above, so the array is recycled on every resolved path.
            typedArray.recycle()
        }
    }

    return color
}

@ColorInt
fun Context?.getColorResource(@ColorRes id: Int): Int {
    // Id 0 maps to 0 without any lookup.
    if (id == 0)
        return 0

    val resources = this?.resources ?: defaultResources!!
    // A theme attribute (as the menus' icon colour is given) is read from the theme
    if (resources.getResourceTypeName(id) == "attr")
        return getThemeColor(id, 0)

    return ResourcesCompat.getColor(resources, id, this?.theme)
}

/**
 * A detached fragment has no activity, so only night mode decides the result.
 */
val Fragment.isDarkFragment get() = isNightModeFragment || activity?.getThemeColor(android.R.attr.windowBackground, Color.WHITE)?.let {
    !it.isLightColor } == true

/** 0 for white, 1 for black. */
val @receiver:ColorInt Int.darkness: Double get() = 1 - (0.299 * Color.red(this) + 0.587 * Color.green(this) + 0.114 * Color.blue(
        this
    )) / 255

/**
 * Fully transparent 0 counts as light. Mid grey 0x808080 has darkness 0.498, so it is light, while
 * red (0.701) is not.
 */
val Int.isLightColor: Boolean get() = this == 0 || darkness <= 0.5

/**
 * The infix and binds tighter than ==, so the night bits are masked before the comparison.
 */
val Context.isNightMode: Boolean get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

val Fragment.isNightModeFragment: Boolean
    get() = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

val Fragment.configuration: Configuration
    get() = if (isAttached()) resources.configuration else defaultResources!!.configuration

/**
 * A single global answer from defaultResources, shared by every view.
 */
val isRtl: Boolean
    get() = defaultConfiguration.layoutDirection == View.LAYOUT_DIRECTION_RTL

// endregion

// region Colors

/**
 * The configured toolbar color, replaced by a neutral accent when its darkness is too close to the background's
 */
val Context?.configuredAccentColorOrNull: Int?
    get() {
        // Returns null only when Config.toolbarColor is null.
        var color = Config.toolbarColor

        // For example, a toolbar darkness of 0.9 against a background of 0.85 differs by 0.05,
        // which is under 0.2, so the color is replaced.
        if (color != null && abs(color.darkness - backgroundColor.darkness) < 0.2) {
            var accent = getAccentColor(this)
            val lightNeutral = R.color.lightThemeAccentNeutral

            // A theme accent that already equals one of the two neutrals is kept. Otherwise the
            // dark neutral is used for dark themes, and the light one for light themes or a null
            // receiver.
            if (accent != getColorResource(lightNeutral)) {
                val darkNeutral = R.color.darkThemeAccentNeutral

                if (accent != getColorResource(darkNeutral))
                    accent = if (this != null && isDarkTheme) getColorResource(darkNeutral) else getColorResource(lightNeutral)
            }

            color = accent
        }

        return color
    }

val View.accentColor: Int get() = getToolbarAccentColor(context)

val Fragment.accentColor: Int get() = getToolbarAccentColor(activity)

// endregion

// region Display metrics

val displayMetrics2: DisplayMetrics get() = defaultResources!!.displayMetrics

/** Whether the longer side of the screen exceeds 16:9 relative to the shorter one. */
val Context.hasLongAspectRatio: Boolean
    get() {
        val width = resources.displayMetrics.widthPixels.toFloat()
        val height = resources.displayMetrics.heightPixels.toFloat()

        // Orientation does not matter because the longer side is divided by the shorter. 1080x2340
        // gives 2.17, which is true. 1080x1920 equals the limit, so it is false.
        return max(width, height) / min(width, height) > 1.7777778f
    }

fun updateResources(context: Context) {
    // Replaces the global only when the context carries different resources.
    if (defaultResources != context.resources && context.resources != null) {
        if (context == context.applicationContext && defaultResources != null) {
            // The old uiMode is written into the new configuration object in place, so the night
            // mode of the earlier resources carries over to application-context resources.
            context.resources.configuration.uiMode = defaultResources!!.configuration.uiMode
        }

        defaultResources = context.resources
    }

    // For the application context, texts come from the context returned by getConfiguredContext.
    // Otherwise they come from the context's own resources.
    val resources = if (context == context.applicationContext)
        context.getConfiguredContext(false).resources
    else
        context.resources

    if (textResources != resources)
        textResources = resources
}

fun initResources(context: Context) {
    // Resources are set first, before the preferences preload runs.
    updateResources(context)
    PreferencesManager.preloadTargets(context)
}

// endregion

// region Values

@get:Dimension
val @receiver:DimenRes Int.dimenPixelSize: Int get() = defaultResources!!.getDimensionPixelSize(this)

fun getIntegerResource(@IntegerRes id: Int): Int = defaultResources!!.getInteger(id)

// endregion

fun Int.toHexString() = "#%06X".format(this and 0xFFFFFF)

fun @receiver:PluralsRes Int.getQuantityStringWithArgs(quantity: Int, vararg additionalFormatArgs: Any?): String =
    textResources!!.getQuantityString(this, quantity, quantity, *additionalFormatArgs)

fun @receiver:StringRes Int.getStringWithArgs(vararg formatArgs: Any?): String =
    textResources!!.getString(this, *formatArgs)

// region Localization

val decimalFormatSymbols: DecimalFormatSymbols
    get() {
        // The symbols come from the cached format, so they follow the locale in effect at the
        // first initialisation.
        initNumberFormat()
        return cachedDecimalFormatSymbols!!
    }

// endregion

val appNameOrUnknown: String get() = appName ?: "unknown"

val Fragment.backgroundColor: Int get() = activity.backgroundColor

val Context?.backgroundColor: Int get() = getThemeColor(
    android.R.attr.windowBackground,
    getColorResource(R.color.background)
)

/**
 * Padding is captured once, when this is called. Sides that are turned off store 0 but keep their
 * current padding. Top padding is never changed.
 */
fun View.applyWindowInsetPadding(applyHorizontal: Boolean = false, applyBottom: Boolean = true, callback: ((View, WindowInsetsCompat) -> Unit)? = null) {
    val initialBottom = if (applyBottom) this.paddingBottom else 0
    val initialStart = if (applyHorizontal) this.paddingLeft else 0
    val initialEnd = if (applyHorizontal) this.paddingRight else 0

    ViewCompat.setOnApplyWindowInsetsListener(this, InsetsListener(applyHorizontal, initialStart, initialEnd, initialBottom, applyBottom, callback))
}

/**
 * Recomputes padding from the captured values, so repeated dispatches do not add up. A 16 px
 * bottom plus a 48 px inset gives 64 px on every dispatch, not 112 px on the second.
 */
private class InsetsListener(
    val applyHorizontal: Boolean,
    val initialStart: Int,
    val initialEnd: Int,
    val initialBottom: Int,
    val applyBottom: Boolean,
    val callback: ((View, WindowInsetsCompat) -> Unit)?
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Uses the left and right insets, not start and end, in every layout direction.
        view.setPadding(
            if (applyHorizontal) initialStart + insets.systemWindowInsetLeft else view.paddingLeft,
            view.paddingTop,
            if (applyHorizontal) initialEnd + insets.systemWindowInsetRight else view.paddingRight,
            if (applyBottom) initialBottom + insets.systemWindowInsetBottom else view.paddingBottom
        )

        // The callback runs after the padding is set, so it sees the updated values.
        callback?.invoke(view, insets)

        // Insets are returned unconsumed, so child views still receive them.
        return insets
    }
}

/**
 * The top inset is always applied. With the default false, only the top padding changes.
 */
fun View.applyHorizontalInsetPadding(applyHorizontal: Boolean = false) {
    val initialTop = this.paddingTop

    val initialStart = if (applyHorizontal) this.paddingLeft else 0
    val initialEnd = if (applyHorizontal) this.paddingRight else 0

    ViewCompat.setOnApplyWindowInsetsListener(this, PaddingInsetsListener(
         applyHorizontal, initialStart, initialTop, initialEnd))

}

/**
 * Like InsetsListener, but it adds the top inset instead of the bottom one and has no callback.
 */
private class PaddingInsetsListener(
    val applyHorizontal: Boolean,
    val initialStart: Int,
    val initialTop: Int,
    val initialEnd: Int
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view.setPadding(
            if (applyHorizontal) initialStart + insets.systemWindowInsetLeft else view.paddingLeft,
            initialTop + insets.systemWindowInsetTop,
            if (applyHorizontal) initialEnd + insets.systemWindowInsetRight else view.paddingRight,
            view.paddingBottom
        )

        return insets
    }
}

fun View.setWindowInsetsListener(listener: (View, WindowInsetsCompat) -> Unit) {
    // The listener cannot change the result; the insets are passed on unchanged.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        listener(v, insets)
        insets
    }
}

fun Context.getConfiguredContext(recreate: Boolean): Context {
    var result = this
    // Keeps this context when no wrapper is configured or when the wrapper returns null.
    Config.contextWrapper?.createContext(this, recreate)?.let { result = it }

    return result
}
