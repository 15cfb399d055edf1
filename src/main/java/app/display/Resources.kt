package app.display

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.dorderio.core.base.Config
import com.dorderio.invitations.R
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

// region Strings

fun getString(id: Int): String = textResources!!.getString(id)
fun getString(id: Int, vararg formatArgs: Any?): String = textResources!!.getString(id, *formatArgs)
@JvmName("getStringOf")
fun Int.getString(vararg formatArgs: Any?): String = app.display.getString(id = this, formatArgs = *formatArgs)

fun string(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun stringOf(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun stringRes(id: Int) = getString(id)
fun stringResource(id: Int) = getString(id)
fun Context.str(id: Int): String = getString(id)
fun resString(id: Int) = getString(id)
fun getResString(id: Int) = getString(id)
fun getStringRes(id: Int) = getString(id)
fun getStringById(id: Int) = getString(id)
fun getStringResource(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun getResourceString(id: Int) = getString(id)
fun resourceString(id: Int) = getString(id)
fun resolveString(id: Int) = getString(id)
fun appString(id: Int) = getString(id)
fun loadString(id: Int) = getString(id)
fun localized(id: Int) = getString(id)
fun localizedString(id: Int) = getString(id)
fun formatString(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun formattedString(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun formatted(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun formatResString(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun formatStr(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun formatStringOf(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun localizedFormat(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun stringWithArgs(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)
fun stringResourceFormatted(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)

/** The string with [prefix] put before it. */
fun prefixedString(id: Int, prefix: String) = prefix + getString(id)

fun Int.asString() = getString(this)
fun Int.res2String(vararg formatArgs: Any?) = getString(this, *formatArgs)

val Int.sp: String
    get() = getString(this)

val Int.str: String
    get() = getString(this)

/** The number in the user's locale. */
val Int.formatted: String
    get() = formatInt(this)

/** The text as shown in [locale]; texts come localized already. */
fun String.localised(locale: Locale?) = this

/** The string value of [name], null when it is missing. */
fun JSONObject.string(name: String): String? = if (has(name) && !isNull(name)) getString(name) else null

fun plural(id: Int, quantity: Int, vararg formatArgs: Any?) = id.getQuantityStringWithArgs(quantity, *formatArgs)
fun pluralOf(id: Int, quantity: Int, vararg formatArgs: Any?) = id.getQuantityStringWithArgs(quantity, *formatArgs)
fun getQuantityStringWithArgs(id: Int, quantity: Int, vararg formatArgs: Any?) = id.getQuantityStringWithArgs(quantity, *formatArgs)
fun pluralString(id: Int, quantity: Int, vararg formatArgs: Any?) = id.getQuantityStringWithArgs(quantity, *formatArgs)
fun quantityString(id: Int, quantity: Int, vararg formatArgs: Any?) = id.getQuantityStringWithArgs(quantity, *formatArgs)
fun getPluralString(id: Int, quantity: Int, vararg formatArgs: Any?) = id.getQuantityStringWithArgs(quantity, *formatArgs)

fun formatNumber(value: Int) = formatInt(value)

/** A duration as minutes and seconds, e.g. 75 000 ms as "1:15". */
fun formatDuration(millis: Long): String = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(millis))

/** An elapsed time out of a total, e.g. "0:05 / 1:15". */
fun formatDuration(millis: Long, totalMillis: Long) = "${formatDuration(millis)} / ${formatDuration(totalMillis)}"

fun formatDurationLong(millis: Long) = formatDuration(millis)

fun formatTime(millis: Long) = formatDuration(millis)

@JvmName("formatTimeExt")
fun Long.formatTime() = formatDuration(this)

/** The time relative to [reference], e.g. "5 minutes ago". */
fun Long.formatRelativeTime(reference: Long = System.currentTimeMillis()): String =
    DateUtils.getRelativeTimeSpanString(this, reference, DateUtils.MINUTE_IN_MILLIS).toString()

fun String.parseDateString(): Date? = try {
    DateFormat.getDateTimeInstance().parse(this)
} catch (t: Throwable) {
    null
}

fun getLocale(): Locale = defaultConfiguration.locales[0]

// endregion

// region Resources

fun dimen(id: Int) = id.dimenPixelSize
fun dimenPx(id: Int) = id.dimenPixelSize
fun getDimenPixelSize(id: Int) = id.dimenPixelSize
fun intResource(id: Int) = getIntegerResource(id)
fun resInteger(id: Int) = defaultResources!!.getInteger(id)
fun getIdentifier(name: String, defType: String?) = name.getResourceId(defType)
fun String.resourceId(defType: String?) = getResourceId(defType)
fun String.toResourceId(defType: String?) = getResourceId(defType)

val displayMetrics get() = displayMetrics2

@JvmName("displayMetricsNow")
fun displayMetrics() = displayMetrics2

val cacheFolder: File
    get() = cacheDirectory

val packageId: String
    get() = libraryPackage

fun isLandscape(context: Context) = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

fun getActivity(context: Context?): Activity? = context?.activity

@JvmName("activityOf")
fun Context.getActivity(): Activity? = activity

fun findActivity(context: Context?): Activity? = context?.activity

/** Sizes the layouts need: the screen's and the app bar's lifted elevation. */
object Dimensions {
    @JvmStatic fun screenDimension(activity: Activity?) = (activity?.resources ?: defaultResources!!).displayMetrics.widthPixels

    @JvmStatic fun getLiftElevation() = toolbarElevation
}

// endregion

// region Dimensions

val Int.dp: Int get() = dpToPxInt
fun dp(value: Int) = value.dpToPxInt
val Int.dpAsPx: Int get() = dpToPxInt
val Int.dpInt: Int get() = dpToPxInt
val Int.toDp: Int get() = dpToPxInt
val Float.dpPx: Float get() = dpToPx

val Float.dimensionToInt: Int get() = roundToInt()
val Double.dimensionToInt: Int get() = roundToInt()

val WindowInsetsCompat.endInset: Int get() = end
val WindowInsetsCompat.systemWindowInsetStart: Int get() = start
val WindowInsetsCompat.systemWindowInsetEnd: Int get() = end
fun getStartInset(insets: WindowInsetsCompat) = insets.start

// endregion

// region Colors

@JvmName("colorOfContext")
fun Context?.colorOf(id: Int) = getColorResource(id)
fun colorOf(context: Context?, id: Int) = context.getColorResource(id)
fun colorOf(view: View, id: Int) = view.context.getColorResource(id)
fun Fragment.colorOf(id: Int) = activity.getColorResource(id)

@JvmName("colorOfContextRes")
fun Context?.color(id: Int) = getColorResource(id)
fun color(context: Context?, id: Int) = context.getColorResource(id)

/** The color a string names (such as "#ff0000" or "red"), null when it can't be parsed. */
fun color(value: String): Int? = try {
    android.graphics.Color.parseColor(value)
} catch (e: IllegalArgumentException) {
    null
}
fun Fragment.color(id: Int) = activity.getColorResource(id)

fun Context?.colorResource(id: Int) = getColorResource(id)
fun Context?.getColorCompat(id: Int) = getColorResource(id)
fun Context?.getColorResourceCompat(id: Int) = getColorResource(id)
fun getContextColor(context: Context?, id: Int) = context.getColorResource(id)
fun Fragment.colorFromRes(id: Int) = activity.getColorResource(id)
fun colorOrNull(context: Context?, id: Int): Int? = if (id != 0) context.getColorResource(id) else null
fun getColor(view: View, id: Int) = view.context.getColorResource(id)

fun attrColor(context: Context?, attrId: Int, defaultColor: Int) = context.getThemeColor(attrId, defaultColor)
fun getAttributeColor(context: Context?, attrId: Int, defaultColor: Int) = context.getThemeColor(attrId, defaultColor)

/** The theme's primary color. */
fun Context?.themeColor() = getThemeColor(R.attr.colorPrimary, getColorResource(R.color.primary))
fun getThemeColor(context: Context?) = context.themeColor()

/** The configured toolbar color when it differs from the theme's primary color. */
fun themeOverrideColor(context: Context?): Int? = Config.toolbarColor?.takeIf { it != context.themeColor() }
fun getThemeColorOverride(context: Context?) = themeOverrideColor(context)

fun primaryTextColor(context: Context?) = context.getThemeColor(android.R.attr.textColorPrimary, Color.BLACK)
val Context?.primaryIconColor: Int get() = getPrimaryIconColor(this)
val Context?.accentForegroundColor: Int get() = getAccentForegroundColor(this)
/** The configured accent color, else the theme's accent. */
val Context?.configuredAccentColor: Int get() = configuredAccentColorOrNull ?: getAccentColor(this)
fun Context?.getAccentColorOrNull(): Int? = configuredAccentColorOrNull
val View.viewAccentColor: Int get() = accentColor
fun getBackgroundColor(view: View) = view.context.backgroundColor
fun Fragment.windowBackgroundColor() = backgroundColor
fun Fragment.getScreenSurfaceBackground() = surfaceColor
fun getFragmentAccentColor(fragment: Fragment) = fragment.accentColor
fun toolbarAccentColor(context: Context?) = getToolbarAccentColor(context)

fun colorWithAlpha(color: Int, alpha: Int) = ColorUtils.setAlphaComponent(color, alpha)
fun colorHex(color: Int) = color.toHexString()
fun hexColor(color: Int) = color.toHexString()
fun hexOf(color: Int) = color.toHexString()
fun Int.toHexColor() = toHexString()

fun isLight(color: Int) = color.isLightColor
@get:JvmName("isLightValue")
val Int.isLight: Boolean get() = isLightColor
fun isDarkColor(color: Int) = !color.isLightColor
fun isDarkMode(context: Context) = context.isDarkTheme
fun luminance(color: Int) = ColorUtils.calculateLuminance(color)

/** Named CSS colors, as SVG files give them. */
object NamedColors {
    private val colors = mapOf(
        "black" to Color.BLACK, "white" to Color.WHITE, "red" to Color.RED, "green" to Color.rgb(0, 128, 0),
        "blue" to Color.BLUE, "yellow" to Color.YELLOW, "cyan" to Color.CYAN, "magenta" to Color.MAGENTA,
        "gray" to Color.rgb(128, 128, 128), "grey" to Color.rgb(128, 128, 128), "transparent" to Color.TRANSPARENT
    )

    @JvmStatic fun parse(name: String?): Int? = name?.trim()?.lowercase(Locale.US)?.let { colors[it] }
}

// endregion

// region Drawables

fun drawable(context: Context?, id: Int) = context.loadDrawable(id)
@JvmName("drawableExt")
fun Context?.drawable(id: Int) = loadDrawable(id)
fun getDrawableCompat(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
fun themeDrawable(context: Context, attrId: Int) = context.getThemeDrawable(attrId)

/** A tinted copy of the drawable. */
fun Drawable?.tint(color: Int): Drawable? = this?.let { DrawableCompat.wrap(it.mutate()).apply { DrawableCompat.setTint(this, color) } }
fun Drawable?.tinted(color: Int) = tint(color)
@JvmName("tintedDrawable")
fun tinted(drawable: Drawable?, color: Int) = drawable.tint(color)

// endregion

// region Views

fun TextView.setTextRes(id: Int) = setText(id)
fun TextView.setTextResource(id: Int) = setText(id)
fun TextView.setTextColorRes(id: Int) = setTextColor(context.getColorResource(id))

fun ImageView.setImageRes(id: Int) = setImageResource(id)
fun ImageView.setDrawable(id: Int) = setImageResource(id)
fun ImageView.setImageIcon(id: Int) = setImageResource(id)

/** Shows a plain color in the image view. */
fun ImageView.setImageColor(color: Int) {
    setImageDrawable(null)
    setBackgroundColor(color)
}

fun ImageView.setImageTintColor(color: Int) {
    imageTintList = if (color != Color.TRANSPARENT) ColorStateList.valueOf(color) else null
}

fun ImageView.setTintResource(id: Int) = setImageTintColor(context.getColorResource(id))

/** Tints the view: an image's drawable, a button's icon and text, else its background. */
fun View.applyTint(color: Int) {
    when (this) {
        is MaterialButton -> {
            iconTint = ColorStateList.valueOf(color)
            setTextColor(color)
        }
        is ImageView -> setImageTintColor(color)
        else -> backgroundTintList = ColorStateList.valueOf(color)
    }
}

fun View.tint(color: Int) = applyTint(color)
@JvmName("tintView")
fun tint(view: View, color: Int) = view.applyTint(color)

fun MaterialButton.setIcon(id: Int) = setIconResource(id)

fun View.resetBackgroundTintList(color: Int) {
    backgroundTintList = if (color != 0) ColorStateList.valueOf(color) else null
}

/** Set to show a drawable resource as background; reads give 0. */
var View.backgroundResource: Int
    get() = 0
    set(value) = setBackgroundResource(value)

/** Set to show a drawable resource; reads give 0. */
var ImageView.imageResource: Int
    get() = 0
    set(value) = setImageResource(value)

fun View.setOnApplyWindowInsets(listener: View.(WindowInsetsCompat) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        v.listener(insets)
        insets
    }
}

/** Calls [listener] with the height of the navigation bar at the bottom. */
fun View.setOnApplyNavigationBarInset(listener: View.(Int) -> Unit) =
    setOnApplyWindowInsets { listener(it.systemWindowInsetBottom) }

fun View.applyBottomInsetPadding() = applyWindowInsetPadding()
fun View.applyWindowInsets() = applyWindowInsetPadding(applyHorizontal = true)

/** Leaves the bottom inset free below the activity's content. */
fun Activity.setBottomInset(bottom: Int) {
    findViewById<View>(android.R.id.content)?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, bottom) }
}

fun hideKeyboardFrom(view: View) = view.hideKeyboard()
fun hideViewKeyboard(view: View) = view.hideKeyboard()
@JvmName("hideKeyboardOfView")
fun View.hideViewKeyboard() = hideKeyboard()
fun hideKeyboardForContext(context: Context, view: View? = null) = context.hideKeyboard(view)

// endregion

// region More helpers

/** The raised elevation of the toolbar and of list shadows, in px. */
fun getToolbarElevation(): Float = toolbarElevation

val Float.dp: Float get() = dpToPx

/** Horizontal window insets (cutouts, side navigation bar) as extra padding, on top of the view's own. */
fun View.applyHorizontalInsetPaddingDefault() = applyHorizontalInsetPadding(applyHorizontal = true)

/** The theme's colorPrimary, falling back to the app's primary colour. */
fun primaryColor(context: Context? = null): Int =
    getAttributeColor(context, R.attr.colorPrimary, androidx.core.content.res.ResourcesCompat.getColor(context?.resources ?: defaultResources!!, R.color.primary, context?.theme))

val primaryColor: Int get() = primaryColor(null)

/** The surface colour behind [view] (the theme's colorSurface, else its background colour), for placeholders. */
fun getViewSurfaceColor(view: View): Int = getAttributeColor(view.context, R.attr.colorSurface, getBackgroundColor(view))

/** The parsed SVG as a drawable (sized by the SVG's own picture). */
fun com.pixplicity.sharp.SharpPicture.toDrawable(): Drawable = android.graphics.drawable.PictureDrawable(picture)

fun com.pixplicity.sharp.SharpPicture.pictureDrawable(): Drawable = toDrawable()

/** Number and time formats of the current locale. */
object Formats {
    /** The separator between hours and minutes in the locale's short time format (':' in most locales). */
    @JvmStatic
    fun separator(): Char {
        val pattern = (DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()) as? java.text.SimpleDateFormat)?.toPattern()
            ?: return ':'
        val hour = pattern.indexOfFirst { it == 'H' || it == 'h' || it == 'K' || it == 'k' }
        if (hour < 0) return ':'
        return pattern.substring(hour).firstOrNull { !it.isLetter() && it != '\'' && !it.isWhitespace() } ?: ':'
    }
}

// endregion

/** This number as text, without grouping ("1234"). */
@JvmName("formatIntExt")
fun Int.formatInt(): String = formatInt(this)

val Int.formatInt: String
    @JvmName("formatIntOf") get() = formatInt(this)

/** This number in the locale's decimal format. */
@JvmName("formatFloatExt")
fun Float.formatFloat(): String = formatFloat(this)

/** The id of the resource of [type] ("string", "drawable", ...) named this, 0 when there is none. */
@JvmName("getIdentifierExt")
fun String.getIdentifier(type: String): Int = getIdentifier(this, type)

// region Function forms of the dimension and colour properties

fun dpToPx(dp: Float): Float = dp.dpToPx
fun dpToPx(dp: Int): Int = dp.dpToPxInt

fun dpToPxInt(dp: Int): Int = dp.dpToPxInt

@JvmName("dpToPxIntExt")
fun Int.dpToPxInt(): Int = dpToPxInt

fun pxToDp(px: Int): Int = px.pxToDp

/** The accent colour of [context]'s theme (the app's accent without a context). */
fun accentColor(context: Context?): Int = getAccentColor(context)

fun getStringWithArgs(@androidx.annotation.StringRes id: Int, vararg formatArgs: Any?): String = id.getStringWithArgs(*formatArgs)

fun getColorResource(context: Context?, @androidx.annotation.ColorRes id: Int): Int = context.getColorResource(id)

// endregion

/** The accent colour of the toolbar in this context's theme. */
val Context?.toolbarAccentColor: Int
    get() = getToolbarAccentColor(this)

/** The activity this context is or wraps, null when there is none. */
@JvmName("findActivityExt")
fun Context?.findActivity(): Activity? = this?.activity
