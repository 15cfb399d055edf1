package com.dorderio.app.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.callbacks2.AppConfig
import app.core.logThrowable
import app.core.toolbarActivity
import app.model.FontFamily
import app.model.FontUploadedEvent
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.toast
import com.dorderio.core.util.withArgs
import com.dorderio.invitations.R
import com.google.gson.Gson
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The fonts the app offers: its own, the Google fonts the editor supports (static
 * config/fonts.json), and the typefaces loaded from their files, which are kept in the cache
 * folder. Brand kit fonts are added through the brand kit font assets.
 */
object Fonts {
    @JvmField
    val instance = this

    const val REGULAR = Typeface.NORMAL
    const val BOLD = Typeface.BOLD
    const val ITALIC = Typeface.ITALIC
    const val BOLD_ITALIC = Typeface.BOLD_ITALIC

    /** The fonts anyone may use: the app's own and the supported Google fonts. */
    @JvmField
    val fonts: MutableList<FontFamily> = mutableListOf()

    /** The Google fonts catalogue, one entry per family. */
    @JvmField
    val googleFonts: MutableList<FontUploadedEvent> = mutableListOf()

    /** The Google fonts the editor supports. */
    @JvmField
    val supportedFonts: MutableList<FontUploadedEvent> = mutableListOf()

    @JvmField
    var cachedFonts: List<FontFamily> = listOf()

    /** The language the font lists are filtered by, "ALL" for none. */
    @JvmField
    var fontLanguage: String = "ALL"

    private const val fontListUrl = "https://static.example/assets/"

    private val loader = Executors.newSingleThreadExecutor()

    private val mainThread = Handler(Looper.getMainLooper())

    /** The activities whose typeface requests are still wanted. */
    private val released = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Activity, Boolean>())

    private val typefaces = mutableMapOf<String, Typeface>()

    fun getFonts(): List<FontFamily> = fonts

    fun getGoogleFonts(): List<FontUploadedEvent> = googleFonts

    fun getFontLanguage(): String = fontLanguage

    fun getLanguageName(code: String): String =
        if (code == "ALL") com.dorderio.core.util.appContext.getString(R.string.all_fonts)
        else Locale(code.substringBefore('-')).getDisplayLanguage(currentLocale).replaceFirstChar { it.titlecase(currentLocale) }

    fun getSubsetDisplayName(code: String): String = getLanguageName(code)

    // region Lists

    private fun fetchFontList(context: Context?, callback: (List<FontUploadedEvent>?) -> Unit) {
        FirestarterK<JSONArray>(context, "config/fonts.json", baseUrl = fontListUrl) { response ->
            callback(response.result?.let { Gson().fromJson(it.toString(), Array<FontUploadedEvent>::class.java).toList() })
        }
    }

    fun fetchSupportedFonts(context: Context?, callback: (Boolean) -> Unit) {
        fetchFontList(context) { list ->
            if (list != null) {
                supportedFonts.clear()
                supportedFonts += list
                // The fonts anyone may use follow the supported ones
                fillFonts()
                currentUserPrefs.edit().putLong("prefsKeyLastConfigUpdate", AppConfig.updatedAt).apply()
            }
            callback(list != null)
        }
    }

    fun fetchGoogleFonts(context: Context?, callback: ((Boolean) -> Unit)?) {
        fetchFontList(context) { list ->
            if (list != null) {
                googleFonts.clear()
                googleFonts += list
            }
            callback?.invoke(list != null)
        }
    }

    fun asiaGoogleFonts(context: Context?, callback: (Boolean) -> Unit) = fetchGoogleFonts(context, callback)

    /** Fills [fonts] once: the app's fonts, then the supported Google fonts. */
    fun fetchFonts(context: Context?, callback: (Boolean) -> Unit) {
        if (fonts.isNotEmpty())
            return callback(true)
        if (supportedFonts.isNotEmpty()) {
            fillFonts()
            callback(true)
        } else fetchSupportedFonts(context, callback)
    }

    private fun fillFonts() {
        fonts.clear()
        fonts += AppConfig.fontFamilies
        fonts += supportedFonts
        cachedFonts = fonts.toList()
    }

    // endregion

    // region Typefaces

    private fun fontFile(url: String): File =
        File(File(com.dorderio.core.util.appContext.cacheDir, "fontCache").apply { mkdirs() }, url.hashCode().toUInt().toString() + ".ttf")

    private fun download(url: String, file: File): Boolean = try {
        if (!file.exists()) {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return false
                val part = File(file.path + ".part")
                part.outputStream().use { body.byteStream().copyTo(it) }
                part.renameTo(file)
            }
        }
        file.exists()
    } catch (t: Throwable) {
        logThrowable(5, t)
        false
    }

    /** Downloads the font at [url] in the background; the file it goes to is returned at once. */
    fun fetchFont(handler: Handler, url: String, callback: (Boolean) -> Unit): File {
        val file = fontFile(url)
        loader.execute {
            val ok = download(url, file)
            handler.post { callback(ok) }
        }
        return file
    }

    private fun styleUrl(family: FontFamily, style: String?): String? {
        val files = (family as? FontUploadedEvent)?.files.orEmpty()
        return style?.let { files[it] ?: family.styles[it] }
            ?: files["regular"] ?: family.styles[family.findClosestStyle(400, false)] ?: files.values.firstOrNull()
    }

    /** Loads [family] in [style], or its regular style, and hands the typeface to [callback]. */
    fun loadTypeface(activity: Activity, family: FontFamily, style: String? = null, callback: (Typeface?) -> Unit) {
        released -= activity
        val url = styleUrl(family, style) ?: return callback(null)
        typefaces[url]?.let { return callback(it) }
        if (!url.contains("://")) {
            // One of the app's own fonts, named after its resource
            val id = activity.resources.getIdentifier(url, "font", activity.packageName)
            return callback(if (id != 0) ResourcesCompat.getFont(activity, id) else null)
        }
        loader.execute {
            val file = fontFile(url)
            val typeface = if (download(url, file)) try {
                Typeface.createFromFile(file)
            } catch (t: Throwable) {
                logThrowable(5, t)
                file.delete()
                null
            } else null
            mainThread.post {
                if (typeface != null) typefaces[url] = typeface
                if (activity !in released && !activity.isDestroyed)
                    callback(typeface)
            }
        }
    }

    fun loadTypefaceWithDefaultStyle(activity: Activity, family: FontUploadedEvent, callback: (Typeface?) -> Unit) =
        loadTypeface(activity, family, family.variants.firstOrNull { it == "regular" } ?: family.variants.firstOrNull(), callback)

    /** Drops the typeface requests of [activity] that have not answered yet. */
    fun releaseFontRequestThread(activity: Activity) {
        released += activity
    }

    fun release(activity: Activity) = releaseFontRequestThread(activity)

    /** Sets the app's own font in [style] on [view]. */
    fun applyFont(view: TextView, style: Int) {
        val res = when (style) {
            BOLD -> R.font.nunito_bold
            ITALIC -> R.font.nunito_italic
            BOLD_ITALIC -> R.font.nunito_bold_italic
            else -> R.font.nunito
        }
        ResourcesCompat.getFont(view.context, res)?.let { view.typeface = it }
    }

    // endregion

    // region Languages

    /** Lets the user filter the font lists by a language the fonts support. */
    fun showLanguagePicker(activity: Activity, textField: EditText? = null, filter: ((FontFamily) -> Boolean)? = null) {
        val source: List<FontUploadedEvent> = googleFonts.ifEmpty { supportedFonts }
        val codes = listOf("ALL") + source.filter { filter?.invoke(it) ?: true }.flatMap { it.languages }.distinct().sorted()
        AlertDialog.Builder(activity)
            .setTitle(R.string.language)
            .setSingleChoiceItems(codes.map { getLanguageName(it) }.toTypedArray(), codes.indexOf(fontLanguage)) { dialog, which ->
                fontLanguage = codes[which]
                textField?.setText(null)
                Event("cmdFontLanguageSelected", fontLanguage).post(0L)
                dialog.dismiss()
            }
            .show()
    }

    fun showLanguagePicker(fragment: Fragment, textField: EditText? = null, filter: ((FontFamily) -> Boolean)? = null) {
        fragment.activity?.let { showLanguagePicker(it, textField, filter) }
    }

    // endregion

    // region Brand kit

    /** Adds the [variant] of [family] whose file is at [url] to the fonts of [context]. */
    fun addFontVariantToBrandKit(
        activity: Activity,
        context: BrandKitContext,
        url: String,
        family: String,
        variant: String,
        showToast: Boolean = false,
        callback: (BrandKitFont?) -> Unit
    ) = addFontToBrandKit(activity, context, family, listOf(variant to url), showToast, callback)

    /** Adds [family] with its variants, pairs of variant and file URL, to the fonts of [context]. */
    fun addFontToBrandKit(
        activity: Activity,
        context: BrandKitContext,
        family: String,
        variants: List<Pair<String, String>>,
        showToast: Boolean = true,
        callback: (BrandKitFont?) -> Unit
    ) {
        val font = BrandKitFont(family, "font").apply {
            variants.forEach { (variant, url) -> sources += BrandKitFont.FontSource(url, variant) }
        }
        FirestarterK<JSONObject>(activity, BrandKitAssetType.FONT.buildEndpoint(context.isCompany), font.toJson().jsonToRequestBody(), context.endpoint) { response ->
            val added = response.result?.let { json ->
                try {
                    BrandKitFont(json).also { it.addTo(context, 0L, false) }
                } catch (t: Throwable) {
                    logThrowable(5, t)
                    null
                }
            }
            if (added != null) {
                googleFonts.firstOrNull { it.family == family }?.setAddedTo(context, true)
                // The brand kit's pages list the added font (as they drop a removed one)
                notifyFontsChanged(activity)
                if (showToast) activity.toast(R.string.finished)
            } else
                activity.showRequestError()
            callback(added)
        }
    }

    /** Offers the ways to add a font: from Google fonts or from a file. */
    fun addFont(fragment: Fragment) {
        val activity = fragment.toolbarActivity ?: return
        val context = (fragment as? com.dorderio.app.fragments.editor.FontPicker)?.brandKitContext ?: BrandKitContext.forEditor()
        activity.showDialog(DialogScreen.FONT_SOURCES.create().withArgs("argBrandKitContext" to context.ordinal))
    }

    // endregion
}
