package app.display

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.dorderio.invitations.R
import com.google.gson.Gson
import java.io.File
import java.text.DecimalFormatSymbols

/**
 * The resource, color, dimension and inset helpers of this package, reachable as ResourceHelper.x
 * from Kotlin and Java alike. Members hand on to the top-level functions of AndroidResourcesKt.kt.
 */
object ResourceHelper {

    // region State

    @JvmStatic
    var appName: String?
        get() = app.display.appName
        set(value) {
            app.display.appName = value
        }

    @JvmStatic
    val packageName: String
        get() = libraryPackage

    @JvmStatic
    var defaultResources
        get() = app.display.defaultResources
        set(value) {
            app.display.defaultResources = value
        }

    @JvmStatic
    var cachedAccentColor: Int
        get() = app.display.cachedAccentColor
        set(value) {
            app.display.cachedAccentColor = value
        }

    @JvmStatic
    var cachedPrimaryColor: Int
        get() = app.display.cachedPrimaryColor
        set(value) {
            app.display.cachedPrimaryColor = value
        }

    /** Java reads the primary color cache under this name. */
    @JvmField
    var primaryColor = 0

    /** A counter callers read as the initial state of a toggle. */
    @JvmField
    var stateCounter = 0

    @JvmStatic
    val gson: Gson
        get() = app.display.gson

    /** The app's cache folder, set when the app starts. */
    @JvmField
    var cacheDirectory = File("")

    @JvmStatic
    val cacheDir: File
        get() = app.display.cacheDirectory

    @JvmStatic
    val externalDirectory: File
        get() = app.display.externalDirectory

    /** True when the system's clock format is 24-hour (set when the app starts). */
    @JvmField
    var useSystemTheme = true

    @JvmStatic
    val isRtl: Boolean
        get() = app.display.isRtl

    @JvmStatic
    val isAtLeastNougat: Boolean
        get() = app.display.isAtLeastNougat

    @JvmStatic
    @JvmName("isAtLeastNougatNow")
    fun isAtLeastNougat() = app.display.isAtLeastNougat

    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = displayMetrics2

    @JvmStatic
    @JvmName("displayMetricsNow")
    fun displayMetrics() = displayMetrics2

    @JvmStatic
    val decimalFormatSymbols: DecimalFormatSymbols
        get() = app.display.decimalFormatSymbols

    @JvmStatic
    @JvmName("decimalFormatSymbolsNow")
    fun decimalFormatSymbols() = app.display.decimalFormatSymbols

    @JvmStatic
    val symbols: DecimalFormatSymbols
        get() = app.display.decimalFormatSymbols

    @JvmStatic
    val resourcesConfiguration: Configuration
        get() = defaultConfiguration

    @JvmStatic
    val toolbarElevation: Float
        get() = app.display.toolbarElevation


    @JvmStatic
    fun getLocale(): java.util.Locale = app.display.getLocale()

    /** The dimension [id] in whole px. */
    @JvmStatic
    fun dimen(id: Int): Int = getDimenPixelSize(id)

    @JvmStatic
    fun initResources(context: Context) = app.display.initResources(context)

    @JvmStatic
    fun updateResources(context: Context) = app.display.updateResources(context)

    /** True when the app's name is given its own title, not the one of the library. */
    @JvmStatic
    fun hasCustomTitle() = appName != null && appName != libraryPackage

    // endregion

    // region Strings

    @JvmStatic
    fun getString(id: Int): String = textResources!!.getString(id)

    @JvmStatic
    fun getString(id: Int, vararg formatArgs: Any?): String = textResources!!.getString(id, *formatArgs)

    @JvmStatic
    fun string(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)

    @JvmStatic
    fun getStringResource(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)

    @JvmStatic
    fun formatString(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)

    @JvmStatic
    fun getStringWithArgs(id: Int, vararg formatArgs: Any?) = id.getStringWithArgs(*formatArgs)

    @JvmStatic
    fun getQuantityStringWithArgs(id: Int, quantity: Int, vararg additionalFormatArgs: Any?) =
        id.getQuantityStringWithArgs(quantity, *additionalFormatArgs)

    @JvmStatic
    fun format(id: Int, vararg formatArgs: Any?) = getString(id, *formatArgs)

    @JvmStatic
    fun format(value: Int) = formatInt(value)

    @JvmStatic
    fun format(value: Float) = formatFloat(value)

    @JvmStatic
    fun formatInt(value: Int) = app.display.formatInt(value)

    @JvmStatic
    fun formatFloat(value: Float) = app.display.formatFloat(value)

    @JvmStatic
    fun formatDecimal(value: Double) = app.display.formatDecimal(value)

    @JvmStatic
    fun formatDecimal(value: Float) = app.display.formatFloat(value)

    @JvmStatic
    @JvmOverloads
    fun getResourceId(name: String, defType: String?, packageName: String? = libraryPackage) = name.getResourceId(defType, packageName)

    @JvmStatic
    @JvmOverloads
    fun getIdentifier(name: String, defType: String?, packageName: String? = libraryPackage) = name.getResourceId(defType, packageName)

    @JvmStatic
    @JvmOverloads
    fun resIdByName(name: String, defType: String?, packageName: String? = libraryPackage) = name.getResourceId(defType, packageName)

    /** The Java form of the extension name.resIdByName(defType, packageName): mask 2 defaults [packageName]. */
    @JvmStatic
    fun resIdByName(name: String, defType: String?, packageName: String?, defaults: Int) =
        resIdByName(name, defType, if (defaults and 2 != 0) libraryPackage else packageName)

    // endregion

    // region Resources

    @JvmStatic
    fun getBoolResource(id: Int) = app.display.getBoolResource(id)

    @JvmStatic
    fun getBool(id: Int) = app.display.getBoolResource(id)

    @JvmStatic
    fun getDimenPixelSize(id: Int) = id.dimenPixelSize

    @JvmStatic
    fun getDimensionPixelSize(id: Int) = id.dimenPixelSize

    @JvmStatic
    fun loadDrawable(context: Context?, id: Int): Drawable = context.loadDrawable(id)

    @JvmStatic
    fun getThemeDrawable(context: Context, attrId: Int) = context.getThemeDrawable(attrId)

    @JvmStatic
    fun getAttrDrawable(context: Context, attrId: Int) = context.getThemeDrawable(attrId)

    @JvmStatic
    fun getConfiguration(fragment: Fragment) = fragment.configuration

    @JvmStatic
    fun getExternalFolder(context: Context, subfolder: String) = context.getExternalFolder(subfolder)

    // endregion

    // region Dimensions

    @JvmStatic
    fun dpToPxInt(dp: Int) = dp.dpToPxInt

    @JvmStatic
    fun dp(dp: Int) = dp.dpToPxInt

    @JvmStatic
    fun pxInt(dp: Int) = dp.dpToPxInt

    @JvmStatic
    fun dpToPx(dp: Float) = dp.dpToPx

    @JvmStatic
    fun getScreenSize(configuration: Configuration, inDp: Boolean, orientation: Int?): Point = configuration.screenSize(inDp, orientation)

    @JvmStatic
    fun getScreenWidth(context: Context?): Int = (context?.resources ?: defaultResources!!).displayMetrics.widthPixels

    /** The number of grid columns an item spans: two on tablets, one on phones. */
    @JvmStatic
    fun getItemSpan(context: Context?) = if ((context?.resources ?: defaultResources!!).getBoolean(R.bool.is_tablet)) 2 else 1

    // endregion

    // region Activities and keyboard

    @JvmStatic
    fun getActivity(context: Context?): Activity? = context?.activity

    @JvmStatic
    fun findActivity(context: Context): Context = context.activity ?: context

    @JvmStatic
    fun contextOf(fragment: Fragment): Context = fragment.activity ?: fragment.requireContext()

    @JvmStatic
    @JvmOverloads
    fun hideKeyboard(context: Context, view: View? = null) = context.hideKeyboard(view)

    @JvmStatic
    fun hideKeyboard(view: View) = view.hideKeyboard()

    @JvmStatic
    @JvmOverloads
    fun hideKeyboardForContext(context: Context, view: View? = null) = context.hideKeyboard(view)

    /** The form Java callers use with the mask of the arguments they leave to their defaults. */
    @JvmStatic
    fun hideKeyboardForContext(context: Context, view: View?, defaultsMask: Int) = context.hideKeyboard(view)

    @JvmStatic
    fun hideViewKeyboard(view: View) = view.hideKeyboard()

    // endregion

    // region Colors

    @JvmStatic
    fun getColorResource(context: Context?, id: Int) = context.getColorResource(id)

    @JvmStatic
    fun getColor(context: Context?, id: Int) = context.getColorResource(id)

    /** The accent color of the context. */
    @JvmStatic
    fun getColor(context: Context?) = getToolbarAccentColor(context)

    @JvmStatic
    fun color(fragment: Fragment, id: Int) = fragment.activity.getColorResource(id)

    @JvmStatic
    fun loadColor(context: Context?, id: Int) = context.getColorResource(id)

    @JvmStatic
    fun getViewColor(view: View, id: Int) = view.getViewColor(id)

    @JvmStatic
    fun getFragmentColor(fragment: Fragment, id: Int) = fragment.getFragmentColor(id)

    @JvmStatic
    fun fragmentColor(fragment: Fragment, id: Int) = fragment.getFragmentColor(id)

    @JvmStatic
    fun getThemeColor(context: Context?, attrId: Int, defaultColor: Int) = context.getThemeColor(attrId, defaultColor)

    @JvmStatic
    fun getAccentColor(context: Context?) = app.display.getAccentColor(context)

    @JvmStatic
    fun accentColor(context: Context?) = app.display.getAccentColor(context)

    @JvmStatic
    fun accentColorOf(view: View) = view.accentColor

    @JvmStatic
    fun getAccentForegroundColor(context: Context?) = app.display.getAccentForegroundColor(context)

    @JvmStatic
    fun getToolbarAccentColor(context: Context?) = app.display.getToolbarAccentColor(context)

    @JvmStatic
    fun toolbarAccentColor(context: Context?) = app.display.getToolbarAccentColor(context)

    @JvmStatic
    fun getViewAccentColor(view: View) = view.accentColor

    @JvmStatic
    fun getFragmentAccentColor(fragment: Fragment) = fragment.accentColor

    @JvmStatic
    fun getConfiguredAccentColorOrNull(context: Context?) = context.configuredAccentColorOrNull

    @JvmStatic
    fun getConfiguredAccentColor(context: Context?) = context.configuredAccentColorOrNull ?: app.display.getAccentColor(context)

    @JvmStatic
    fun getViewConfiguredAccentColor(view: View) = view.context.configuredAccentColorOrNull ?: app.display.getToolbarAccentColor(view.context)

    /** The highlight (selection) color of the theme, the accent at a quarter of its opacity. */
    @JvmStatic
    fun highlightColor(context: Context?) = ColorUtils.setAlphaComponent(app.display.getAccentColor(context), 0x40)

    @JvmStatic
    fun highlightColorOf(view: View) = ColorUtils.setAlphaComponent(view.accentColor, 0x40)

    @JvmStatic
    fun getPrimaryColor(fragment: Fragment) = app.display.getPrimaryColor(fragment)

    @JvmStatic
    fun getPrimaryIconColor(context: Context?) = app.display.getPrimaryIconColor(context)

    @JvmStatic
    fun getOnPrimaryColor(context: Context?) = app.display.getOnPrimaryColor(context)

    @JvmStatic
    fun getCustomOnPrimaryColor(context: Context?) = getCustomOnPrimaryColorOrNull(context)

    @JvmStatic
    fun getSurfaceColor(context: Context?) = context.surfaceColor

    @JvmStatic
    fun getViewSurfaceColor(view: View) = view.surfaceColor

    @JvmStatic
    fun getFragmentBackgroundColor(fragment: Fragment) = fragment.backgroundColor

    @JvmStatic
    fun isDarkTheme(context: Context) = context.isDarkTheme

    @JvmStatic
    fun isNightMode(context: Context) = context.isNightMode

    @JvmStatic
    fun isDarkFragment(fragment: Fragment) = fragment.isDarkFragment

    @JvmStatic
    fun isDarkColor(color: Int) = !color.isLightColor

    /** Relative luminance, 0 for black and 1 for white. */
    @JvmStatic
    fun getLuminance(color: Int) = ColorUtils.calculateLuminance(color)

    @JvmStatic
    fun parseColor(text: String?) = text.parseColor

    @JvmStatic
    fun parseHexColor(text: String?, logLevel: Int) = text.parseHexColor(logLevel)

    @JvmStatic
    fun parseColorValue(text: String?, logLevel: Int) = text.parseHexColor(logLevel)

    @JvmStatic
    fun toHexString(color: Int) = color.toHexString()

    @JvmStatic
    fun hex(color: Int) = color.toHexString()

    @JvmStatic
    fun toColorHex(color: Int) = color.toHexString()

    // endregion

    // region Insets

    @JvmStatic
    fun isTranslucentStatus(fragment: Fragment) = fragment.isTranslucentNavigation

    @JvmStatic
    fun hasBottomInset(fragment: Fragment) = fragment.isBottomInsetHeightNonZero

    @JvmStatic
    @JvmOverloads
    fun applyHorizontalInsetPadding(view: View, applyHorizontal: Boolean = false) = view.applyHorizontalInsetPadding(applyHorizontal)

    @JvmStatic
    @JvmOverloads
    fun applyHorizontalInsetPaddingDefault(view: View, applyHorizontal: Boolean = false) = view.applyHorizontalInsetPadding(applyHorizontal)

    @JvmStatic
    fun applyWindowInsetPadding(view: View) = view.applyWindowInsetPadding()

    @JvmStatic
    fun applyInsets(view: View) = view.applyWindowInsetPadding()

    /** Pads the view by the horizontal and bottom system window insets. */
    @JvmStatic
    fun fitToWindowInsets(view: View) = view.applyWindowInsetPadding(applyHorizontal = true)

    @JvmStatic
    fun setWindowInsetsListener(view: View, listener: (View, WindowInsetsCompat) -> Unit) = view.setWindowInsetsListener(listener)

    @JvmStatic
    fun onWindowInsets(view: View, listener: (WindowInsetsCompat) -> Unit) = view.setWindowInsetsListener { _, insets -> listener(insets) }

    // endregion
}
