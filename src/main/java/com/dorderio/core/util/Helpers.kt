/*
 * Gathers extension helpers for an Android app: Gson-based JSON reading and writing that never
 * throws and can travel in Bundles and Intents, copying the content behind a Uri into a temporary
 * cache folder, re-tinting text fields, check controls and dialog rows when the toolbar accent
 * differs from the theme accent, background work with a thread fallback, notification and
 * PendingIntent setup, locale-aware number parsing, and many thin aliases. Nearly all JSON entry
 * points end in fromJsonSafe, toJsonString or toJsonWithType, which all use ResourceHelper.gson.
 * File import runs fileFrom, then getFile, toFileNameWithin and copyStreamToFile, optionally
 * inside doAsyncLogged. Dialog styling runs showAlertDialogSafely, applyWhitelabelToDialog and
 * applyWhitelabelToChildren, then the per-widget whitelabel functions. Top-level vars hold the
 * number-stripping regexes, which are built on first use.
 */
package com.dorderio.core.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.widget.TextViewCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView
import app.core.AppLogger
import app.core.ImeActionListener
import app.core.TextWatcherAdapter
import app.display.ResourceHelper
import app.display.colorWithAlpha
import com.dorderio.invitations.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.CheckedTextView
import com.dorderio.core.view.RadioButton
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextInputEditText
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import okhttp3.internal.toHexString
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.text.InputType
import android.view.TouchDelegate
import android.view.inputmethod.EditorInfo
import androidx.core.graphics.ColorUtils
import app.core.logInfo
import app.core.putItem
import app.core.withArguments
import app.display.screenSize
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.annotations.SerializedName
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import app.core.logDebug
import app.core.logThrowable
import app.core.logWarning
import app.core.logException
import app.core.logError
import app.core.toolbarActivity
import org.jetbrains.anko.notificationManager

/**
 * Acts only on files whose parent path passes isInTempContentFolder, so files elsewhere are never
 * removed. The file, or a whole directory tree, is deleted first. Then the parent folder is tried,
 * and java.io.File only deletes a directory when it is empty. So a numbered subfolder made by
 * getFile disappears with its last file, while a folder that still holds other content stays.
 */
fun File.deleteTempContentFile(folderName: String? = null) {
    if (isInTempContentFolder(folderName)) {
        deleteRecursively()
        if (parentFile?.isDirectory == true) {
            try {
                parentFile?.delete()
            } catch (t: Throwable) {
                logThrowable(3, t)
            }
        }
    }
}

/**
 * Unregisters the scroll listener. Then, when toolbarActivity reports isCurrentScreenReady as true
 * and isLiftOnScroll() as false, it sets the app bar's selected state from the list position.
 * canScrollVertically(-1) is true while content remains above, that is, while the list is not
 * scrolled to its top.
 */
fun Fragment?.removeRecyclerScrollListener(view: RecyclerView?, listener: RecyclerView.OnScrollListener?) {
    // Without both a view and a listener, nothing is removed and the app bar is left as it is.
    if (view == null || listener == null)
        return

    // Unregister the listener
    try {
        // A failure here is logged and does not stop the app bar update below.
        view.removeOnScrollListener(listener)
    } catch (t: Throwable) {
        logThrowable(6, t)
    }

    if (toolbarActivity?.isCurrentScreenReady == true && toolbarActivity?.isLiftOnScroll() == false)
        toolbarActivity?.setAppBarSelected(view.canScrollVertically(-1))
}

/**
 * Compares the red, green and blue bytes one by one and ignores alpha. So 0x80FF0000 and
 * 0xFFFF0000 match, while 0xFFFF0000 and 0xFFFE0000 do not. A null right-hand color never matches.
 * The whitelabel functions use it to find colors that equal the theme accent at any opacity.
 */
fun colorsMatchRgb(colorLeft: Int, colorRight: Int?) =
        colorRight != null && (colorRight shr 16) and 0xff == (colorLeft shr 16) and 0xff &&
        (colorRight shr 8) and 0xff == (colorLeft shr 8) and 0xff && colorRight and 0xff == colorLeft and 0xff

/**
 * Reads the string stored under key and parses it as the token's type. A missing key gives null. A
 * parse failure is logged with the "Extra " prefix and also gives null.
 */
fun <T> Bundle.getJsonExtraFromBundle(key: String, typeToken: TypeToken<T>) =
    getString(key)?.fromJsonSafe(typeToken, "Extra ")

/**
 * An anonymous TypeToken subclass created inside a reified inline function captures the full
 * generic type, such as List<String>. Gson needs that type to rebuild the element types.
 */
inline fun <reified T> Bundle.getJsonExtraFromBundle(key: String): T? = getJsonExtraFromBundle(key, object : TypeToken<T>() {})

/**
 * Renamed on the JVM because this top-level form and the extension above would otherwise compile
 * to the same static signature of Bundle, String and TypeToken.
 */
@JvmName("getJsonExtraFromBundleOf")
fun <T> getJsonExtraFromBundle(bundle: Bundle, key: String, typeToken: TypeToken<T>) = bundle.getJsonExtraFromBundle(key, typeToken)

/**
 * Serializes against the token's Type, so the declared generic type shapes the output rather than
 * the runtime class. toJsonString uses the runtime class instead.
 */
fun <T> T.toJsonWithType(typeToken: TypeToken<T>): String =
    ResourceHelper.gson.toJson(this, typeToken.type)

inline fun <reified T> T.toJsonWithType(): String = toJsonWithType(object : TypeToken<T>() {})

/**
 * Parses the text as the token's type and never throws. Every failure is logged with errorPrefix,
 * the type and the whole input text, and null is returned. Only a JsonSyntaxException that
 * mentions a duplicate key gets a recovery path instead of an error.
 */
fun <T> String.fromJsonSafe(typeToken: TypeToken<T>, errorPrefix: String = ""): T? {
    return try {
        ResourceHelper.gson.fromJson<T>(this, typeToken.type)
    } catch (e: JsonSyntaxException) {
        // Only the duplicate-key message takes the recovery path. Any other syntax error is logged
        // and gives null.
        if (e.message?.contains("duplicate key") == true) {
            logWarning(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))

            // For recovery, the text is parsed as Any, which yields plain maps, lists and
            // primitives. That result is serialized again with toJsonString and then parsed a
            // second time as the wanted type, this time without errorPrefix. If either step
            // returns null, the result is null.
            fromJsonSafe(object : TypeToken<Any>() {})?.toJsonString()?.fromJsonSafe(typeToken)
        } else {
            logException(Exception("${errorPrefix}${typeToken.type} cannot be deserialized from $this", e))

            null
        }
    } catch (t: Throwable) {
        logException(Exception("${errorPrefix}${typeToken.type} cannot be deserialized from $this", t))

        null
    }
}

/**
 * Uses the value's runtime class, so generic type arguments of a declared type are not seen here.
 * Values whose generic types matter go through toJsonWithType.
 */
fun Any.toJsonString(): String = ResourceHelper.gson.toJson(this)

/**
 * Stores the value as a JSON string, so any Gson-serializable object fits in a Bundle. Read it
 * back with getJsonExtraFromBundle and a TypeToken for the same type.
 */
fun Bundle.putJsonExtra(key: String, value: Any) {
    putString(key, value.toJsonString())
}

/**
 * The typed form keeps generic information, so the reading side should use a token for the same
 * type.
 */
fun <T> Bundle.putJsonExtraTyped(key: String, value: T, typeToken: TypeToken<T>) {
    putString(key, value.toJsonWithType(typeToken))
}

/**
 * An Intent without extras gives null before any key is looked up.
 */
fun <T> Intent.getJsonExtraFromIntent(key: String, typeToken: TypeToken<T>) =
    extras?.getJsonExtraFromBundle(key, typeToken)

/**
 * Sets touch-mode and normal focusability together so the two always agree. Turning them off also
 * clears the view's focus explicitly.
 */
fun View.setFocusableAndClearFocus(isFocusable: Boolean) {
    this.isFocusable = isFocusable
    this.isFocusableInTouchMode = isFocusable
    if (!isFocusable)
        clearFocus()
}

/**
 * Returns null after a normal dismiss, or the caught throwable after logging it. Callers can
 * dismiss without a try block and still see whether it failed.
 */
fun DialogInterface.dismissSafely(): Throwable? {
    return try {
        this.dismiss()
        null
    } catch (t: Throwable) {
        logThrowable(3, t)
        t
    }
}

/**
 * Shared by all callers: parseIntegerLocalized builds it on its first call and reuses it
 * afterwards.
 */
var intStripRegex: Regex? = null

/**
 * Built on first use by parseDoubleLocalized and reused from then on.
 */
var decimalStripRegex: Regex? = null

val colorCache = IntArray(9 * 9) { 0 }

/**
 * Works only for a BitmapDrawable whose bitmap has an alpha channel; other images are left alone.
 * The base color is the color behind the transparent pixels. It is the background's ShapeDrawable
 * paint color, else its ColorDrawable color, else ResourceHelper's surface color; the surface
 * color is also used when the found color is 0. Palette then runs asynchronously and hands its
 * result to ContrastColorListener. The listener gets the bitmap, the base color and its darkness,
 * the tag, and a weak reference that does not keep the view alive.
 */
fun ImageView.applyPaletteBackground(backgroundView: View = this) {
    // Read now, before the asynchronous Palette run, and handed on with the value it has at this
    // moment.
    val tag = this.tag

    (drawable as? BitmapDrawable)?.bitmap?.let { bitmap ->
        if (bitmap.hasAlpha()) {
            // backgroundView.background may be null; the as? casts then give null and the chain
            // falls through to the surface color. A transparent color of 0 counts as no color.
            val baseColor = (backgroundView.background.let { it as? ShapeDrawable }?.paint?.color
                ?: (backgroundView.background as? ColorDrawable)?.color)?.takeIf { it != 0 }
                ?: ResourceHelper.getViewSurfaceColor(this)
            val isDarkColorBase = ResourceHelper.isDarkColor(baseColor)

            Palette.Builder(bitmap).generate(
                ContrastColorListener(bitmap, isDarkColorBase, baseColor, tag, WeakReference(this))
            )
        }
    }
}

/**
 * Rows are matched top to bottom, and the first row whose states all hold wins. A negative
 * attribute means that state must be off. Index 0 is enabled and checked, 1 is enabled and
 * unchecked, 2 is disabled and checked, and 3 is disabled and unchecked. Callers build their color
 * arrays in this same order.
 */
internal val tintStates = arrayOf(
    intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
    intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked),
    intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_checked),
    intArrayOf(-android.R.attr.state_enabled, -android.R.attr.state_checked)
)

/**
 * The empty second row matches every state. It is therefore the default for anything that is not
 * both enabled and checked, and it must stay last.
 */
internal val rippleStates = arrayOf(
    intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
    intArrayOf()
)

/**
 * Picks an opaque background from the darkness of the base color and of intensity. Both dark gives
 * black (-0x1000000, which is 0xFF000000), both light gives white (-0x1, which is 0xFFFFFFFF), and
 * a mixed pair gives no change. The color is set only when it differs from baseColor and the view
 * still exists and still carries the given tag.
 */
internal fun applyTintIfTagMatches(
    intensity: Int,
    isDarkColorBase: Boolean,
    baseColor: Int,
    tag: Any?,
    imageViewRef: WeakReference<ImageView>
) {
    val isDarkColorOverlay = ResourceHelper.isDarkColor(intensity)

    val tintColor = when {
        isDarkColorBase != isDarkColorOverlay -> null
        isDarkColorBase && isDarkColorOverlay -> -0x1000000
        else -> -0x1
    }

    // If the view was collected in the meantime, get() returns null, so nothing is set even when
    // the given tag was null too.
    if (tintColor != null && tintColor != baseColor && tag == imageViewRef.get()?.tag)
        imageViewRef.get().let { it as? ImageView }?.setBackgroundColor(tintColor)
}

/**
 * Runs task once on a background thread through Anko's doAsync. If that does not start, it falls
 * back to a plain Thread, and if the thread cannot start either, it retries up to four more times
 * with growing delays. The context created here holds only a weak reference to the receiver and is
 * used by the fallback thread; doAsync builds its own. Exceptions from the task are logged with
 * exceptionLogLevel on both paths and are not rethrown. attempt is 1 for a first call.
 */
fun <T> T.doAsyncWithRetries(
    exceptionLogLevel: Int,
    attempt: Int,
    task: AnkoAsyncContext<T>.() -> Unit
) {
    val context = AnkoAsyncContext(WeakReference(this))
    // A new flag is created for each attempt, so a retry starts with a fresh one.
    val isExecuted = AtomicBoolean(false)
    doAsync({ logThrowable(exceptionLogLevel, it) }) {
        // The fallback thread claimed the task first, so this late doAsync start only logs.
        if (!isExecuted.compareAndSet(false, true)) {
            logWarning("doAsync task tried to execute on attempt $attempt after 100ms delay")
        } else {
            // Logged when a retry, not the first attempt, is the one that finally runs.
            if (attempt > 1)
                logWarning("doAsync failed to execute on attempt ${attempt - 1}, but attempt $attempt was successful!")

            task()
        }
    }
    // Watchdog: if doAsync has not started the task within 100 ms, the same task runs on a plain
    // Thread. isExecuted is checked and set at once on both paths, so that whichever starts first
    // runs the task and the other one only logs.
    runAfterDelay(100L) {
        // The fallback also requires that the receiver has not been collected. The check here can
        // still race with a late doAsync start; the compareAndSet inside the thread settles that
        // race.
        if (!isExecuted.get() && context.weakRef.get() != null) { // the [doAsync] task did not execute yet, proceed
            // Holds the throwable from creating or starting the Thread, or null once the thread
            // has started.
            val fallbackThrowable = try {
                logWarning("doAsync failed to execute on attempt $attempt, falling back to Thread")
                Thread {
                    // If doAsync started in between, this thread does nothing.
                    if (isExecuted.compareAndSet(false, true)) {
                        try {
                            context.task()
                        } catch (t: Throwable) {
                            logThrowable(exceptionLogLevel, t)
                        }
                    }
                }.start()
                null
            } catch (t: Throwable) {
                logThrowable(6, t)
                t
            }

            if (fallbackThrowable != null) {
                // Retries are scheduled only after attempts 1 to 4; attempt 5 gives up.
                if (attempt < 5) {
                    // The delay is 1000 ms plus a random jitter from -50 to 49 ms, all multiplied
                    // by attempt squared. That gives about 1 s after attempt 1, 4 s after 2, 9 s
                    // after 3 and 16 s after 4. For example, attempt 2 with a jitter of 20 waits
                    // 1020 × 4 = 4080 ms.
                    val delay = (((Math.random() - .5) * 100).toLong() + 1000L) * attempt * attempt
                    logWarning(Exception("doAsync failed to execute on attempt $attempt, and Thread creation/start failed, falling back to retrying in $delay ms", fallbackThrowable))

                    runAfterDelay(delay) {
                        // The retry goes through the weak reference, so a receiver collected
                        // during the wait ends the chain without a message.
                        context.weakRef.get()?.doAsyncWithRetries(exceptionLogLevel, attempt + 1, task)
                    }
                } else {
                    // After the fifth attempt the failure is logged and the task never runs.
                    logException(Exception("doAsync failed to execute on attempt $attempt, and Thread creation/start failed, giving up", fallbackThrowable))
                }
            }
        }
    }
}

/**
 * Starts the chain at attempt 1 and passes 6 as exceptionLogLevel for task failures.
 */
fun <T> T.doAsyncLogged(task: AnkoAsyncContext<T>.() -> Unit) = doAsyncWithRetries(6, 1, task)

/**
 * Gets a File for the content an Intent points at, either directly or as a copy in
 * tempContentUriFolder; getFile does the work. Passing acquiredFile switches to asynchronous mode.
 * acquiredFileName, when given, receives the display name once it is known. The default folder's
 * name contains "temp_content_uri_folder", which isInTempContentFolder and deleteTempContentFile
 * look for. A custom folder needs that text in its path for them to clean it up.
 */
fun Context.fileFrom(
    intent: Intent,
    tempContentUriFolder: File = File(ResourceHelper.cacheDirectory, "temp_content_uri_folder"),
    deleteExistingFiles: Boolean = false,
    maintainFileName: Boolean = false,
    acquiredFileName: ((fileName: String) -> Unit)? = null,
    acquiredFile: ((file: File?, fileName: String?) -> Unit)? = null
): Pair<File?, String?> {
    val asynchronously = acquiredFile != null

    // In async mode the returned pair is always (null, null). The result reaches the caller only
    // through acquiredFile; the file is null when it could not be fetched.
    return if (asynchronously) {
        // Created on the calling thread. If no file results, the logged stack trace then shows the
        // caller rather than the worker thread.
        val e = Exception()
        this.doAsyncLogged {
            val (file, unreadablePath) = getFile(intent, deleteExistingFiles, tempContentUriFolder, this@fileFrom, acquiredFileName, acquiredFile, maintainFileName)
            // acquiredFile is called on the background thread with whatever getFile returned,
            // including a null file.
            acquiredFile?.invoke(file, unreadablePath)
            if (file == null)
                logException(e)
        }
        Pair(null, null)
    } else {
        // Synchronous mode does the lookup and any copy on the calling thread and returns
        // getFile's pair.
        getFile(intent, deleteExistingFiles, tempContentUriFolder, this, acquiredFileName, acquiredFile, maintainFileName)
    }
}

/**
 * Null when the Activity that ResourceHelper finds for this context is not a ToolbarActivity.
 */
fun Context.getToolbarActivity(): ToolbarActivity? = ResourceHelper.getActivity(this) as? ToolbarActivity

/**
 * Applies a neutral overlay style to this context's theme in place, and only when ResourceHelper
 * reports a configured accent color. force is true, so the overlay's attributes replace ones
 * already in the theme. isDark picks the dark overlay. When isDark is null, the dark overlay is
 * used only outside night mode with a dark theme. Returns the same context for chaining.
 */
fun Context.applyNeutralOverlay(isDark: Boolean?): Context = apply {
    if (ResourceHelper.getConfiguredAccentColorOrNull(this) != null)
        theme.applyStyle(
            if (isDark ?: (!ResourceHelper.isNightMode(this) && ResourceHelper.isDarkTheme(this)))
                R.style.AppTheme_NeutralOverlay_Dark
            else
                R.style.AppTheme_NeutralOverlay,
            true
        )
}

fun View.getToolbarActivityFromView() = context.getToolbarActivity()

/**
 * Walks up the parent chain and returns the nearest TextInputLayout ancestor, not only a direct
 * parent. It returns null at the first parent that is not a View, where the view hierarchy ends.
 */
fun EditText.getTextInputLayout(): TextInputLayout? {
    var current: ViewParent? = parent

    while (current is View) {
        if (current is TextInputLayout)
            return current

        current = (current as View).parent
    }

    return null
}

/**
 * Without Config.viewCallbacks, the visibility is set directly. With callbacks set, the change
 * goes to setViewVisible only when it differs from the current visibility. It is passed only as
 * visible or not, so INVISIBLE and GONE both arrive as false.
 */
fun View.setVisibilityOverridable(visibility: Int) {
    if (Config.viewCallbacks == null) {
        this.visibility = visibility
    } else {
        if (this.visibility != visibility)
            Config.viewCallbacks?.setViewVisible(this, visibility == View.VISIBLE)
    }
}

/**
 * The data Uri wins. EXTRA_STREAM, the extra that share intents carry content in, is read only
 * when data is null.
 */
@Suppress("DEPRECATION")
fun Intent.getIntentUri(): Uri? = data ?: getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

/**
 * Resolves the intent's Uri to a File in two stages. Unless deleteExistingFiles is true,
 * MediaProvider is asked for a real path, and an existing file there is returned as is. Otherwise,
 * or when that fails, the content is copied into tempContentUriFolder and the copy is returned.
 * The second element is MediaProvider's unreadablePath, which is null when that stage was skipped
 * or failed. Any failure in the copy stage returns (null, null).
 */
internal fun getFile(
    intent: Intent,
    deleteExistingFiles: Boolean,
    tempContentUriFolder: File,
    context: Context,
    acquiredFileName: ((fileName: String) -> Unit)?,
    acquiredFile: ((file: File?, fileName: String?) -> Unit)?,
    maintainFileName: Boolean
): Pair<File?, String?> {
    val uri = intent.getIntentUri() ?: return Pair(null, null)
    var unreadablePath: String? = null
    // When deleteExistingFiles is true, the direct path is skipped and a copy is always made.
    if (!deleteExistingFiles) {
        try {
            // The first element of MediaProvider's result carries both the path and
            // unreadablePath.
            val mediaInfo = MediaProvider.getMediaInfo(uri, context).first
            val path = mediaInfo.path
            val file = if (path.isNotEmpty()) File(path) else null
            unreadablePath = mediaInfo.unreadablePath
            // A path that resolves to an existing file needs no copy.
            if (file != null && file.exists())
                return Pair(file, unreadablePath)
            logWarning("Wrong file path or does not exist: $path")
        } catch (t: Throwable) {
            // A failed lookup is logged, and the code falls through to copying.
            logThrowable(5, t)
        }
    }

    try {
        // mkdirs does nothing when the folder already exists, and its result is not checked. A
        // failure only shows up later, when the copy is written.
        tempContentUriFolder.mkdirs()

        val fileFromSingleUri = DocumentFile.fromSingleUri(context, uri)
        // The display name comes from the DocumentFile when it has one. Otherwise it is the
        // document path for document Uris, else the whole Uri string, cut after the first
        // separator. For example, the document path "Download/report.pdf" becomes "report.pdf",
        // and a name without a separator stays whole.
        val displayName = fileFromSingleUri?.name
            ?: (if (DocumentsContract.isDocumentUri(context, uri)) uri.getDocumentPath() else uri.toString())
                .substringAfter(File.separatorChar)
        // With acquiredFile set, this runs on a background thread, so the name callback is handed
        // to runAfterDelay instead of being called here. In synchronous mode it is called
        // directly.
        acquiredFileName?.let {
            if (acquiredFile != null)
                runAfterDelay { acquiredFileName(displayName) }
            else
                acquiredFileName(displayName)
        }
        // toFileNameWithin keeps the name inside tempContentUriFolder or throws; the catch below
        // turns a throw into (null, null).
        val fileName = displayName.toFileNameWithin(tempContentUriFolder)
        var tempContentUriFile = File(tempContentUriFolder, fileName)
        // openInputStream may return null; the !! then throws, and the catch below returns (null,
        // null).
        val input = context.contentResolver.openInputStream(uri)!!
        input.use {
            // The expected length comes from the DocumentFile when there is one, else from
            // available() on the open stream.
            val length = fileFromSingleUri?.length() ?: input.available().toLong()

            var i = 0
            // Looks for a slot that is free or already holds the same content. While a file with
            // this name exists and either differs in length or has a modification time that does
            // not match the DocumentFile's, the name moves into numbered subfolders 1, 2, 3 and so
            // on. For example, when report.pdf exists with another size, 1/report.pdf is tried
            // next. Without a DocumentFile, no existing file counts as the same. maintainFileName
            // true keeps the first path and leaves the decision to copyStreamToFile.
            while (!maintainFileName && tempContentUriFile.exists() && (tempContentUriFile.length() != length || !(fileFromSingleUri != null && tempContentUriFile.lastModified() == fileFromSingleUri.lastModified()))) {
                val folder = File(tempContentUriFolder, (++i).toString())
                folder.mkdirs()
                tempContentUriFile = File(folder, fileName)
            }

            // Writes the stream into the chosen file unless copyStreamToFile finds the same
            // content already there. use closes the stream once this returns.
            copyStreamToFile(
                input,
                tempContentUriFile,
                uri,
                fileFromSingleUri,
                length
            )
        }

        return Pair(tempContentUriFile, unreadablePath)
    } catch (e: Throwable) {
        // Every failure in this stage is logged with the Uri and the intent, and the
        // unreadablePath found earlier is dropped.
        logException(Exception("Unable to open file $uri, intent $intent", e))

        return Pair(null, null)
    }
}

/**
 * Returns the name unchanged when the file it names resolves strictly inside folder after
 * canonicalization; otherwise only its last path segment is kept. For example, "a/b.txt" stays as
 * it is, while "../../b.txt" becomes "b.txt". A last segment that is empty, "." or ".." makes
 * require throw IllegalArgumentException.
 */
private fun String.toFileNameWithin(folder: File): String {
    val basePath = folder.canonicalPath
    // Appending the separator stops the folder itself, or a sibling whose name merely starts with
    // the folder's name, from counting as inside.
    if (File(folder, this).canonicalPath.startsWith(basePath + File.separator))
        return this
    val name = File(this).name
    require(name.isNotEmpty() && name != "." && name != "..") { "Invalid file name $this" }
    return name
}

/**
 * Shows the dialog first and only then applies the whitelabel styling, because an AlertDialog
 * builds its views when it is shown. Any failure is logged and gives null instead of a dialog.
 */
fun showAlertDialogSafely(builder: AlertDialog.Builder): AlertDialog? {
    return try {
        builder.show().apply { applyWhitelabelToDialog(null) }
    } catch (t: Throwable) {
        logThrowable(3, t)
        null
    }
}

@JvmName("showAlertDialogSafelyExt")
fun AlertDialog.Builder.showAlertDialogSafely(): AlertDialog? = showAlertDialogSafely(this)

@JvmName("showDialogSafelyExt")
fun Dialog.showDialogSafely(): Throwable? = showDialogSafely(this)

/**
 * Returns null after a successful show, or the logged throwable, so callers can tell whether the
 * dialog appeared.
 */
fun showDialogSafely(dialog: Dialog): Throwable? {
    return try {
        dialog.show()
        null
    } catch (t: Throwable) {
        logThrowable(3, t)
        t
    }
}

/**
 * Turns user input into a non-negative number string that uses the locale's decimal separator.
 * Both the ASCII hyphen and the locale's minus sign are removed, and every '.' becomes the
 * separator. When more than one separator remains, only the first is kept. With ',' as separator,
 * "1.234,5" becomes "1,234,5" and then "1,2345".
 */
fun String.normalizeDecimalSeparators(): String {
    val decimalSeparator = ResourceHelper.decimalFormatSymbols.decimalSeparator
    var decimalNum = replace("-", "")
        .replace(ResourceHelper.decimalFormatSymbols.minusSignSafe().toString(), "")
        .replace(".", decimalSeparator.toString())

    var count = 0
    decimalNum.forEach { if (it == decimalSeparator) ++count }
    if (count > 1) {
        // Position of the first separator. All the others lie after it, so removing them leaves
        // this index valid for the insert.
        val index = decimalNum.indexOf(decimalSeparator)
        decimalNum = StringBuilder(decimalNum.replace(decimalSeparator.toString(), ""))
            .insert(index, decimalSeparator)
            .toString()
    }

    return decimalNum
}

/**
 * From API 26 on, startForegroundService is used, and the started service must then call
 * startForeground shortly after starting. Any failure is logged and gives null instead of the
 * ComponentName.
 */
fun Context.startServiceCompat(intent: Intent) =
    runCatching { if (Build.VERSION.SDK_INT < 26) startService(intent) else startForegroundService(intent) }
        .getOrElse { logException(it); null }

/**
 * Replaces every color on this view whose red, green and blue equal the theme accent with the
 * toolbar accent, keeping that color's own alpha. Nothing changes when the two accents are equal.
 * Text and link colors are always checked. With forEditText, which defaults to isTextSelectable,
 * the highlight color, cursor and selection handles are tinted too.
 */
fun TextView.applyWhitelabelToTextView(ctx: Context = context, forEditText: Boolean = this@applyWhitelabelToTextView.isTextSelectable) {
    val accentColor = ResourceHelper.getAccentColor(ctx)
    val accentColorToUse = ResourceHelper.getToolbarAccentColor(ctx)

    if (accentColorToUse != accentColor) {
        if (colorsMatchRgb(accentColor, textColors.defaultColor))
            // The top byte of the old color is its alpha. For example, an accent text color with
            // alpha 0x99 becomes the toolbar accent with alpha 0x99.
            setTextColor(ColorStateList.valueOf(colorWithAlpha(accentColorToUse, (textColors.defaultColor shr 24) and 0xff)))

        if (colorsMatchRgb(accentColor, linkTextColors.defaultColor))
            setLinkTextColor(colorWithAlpha(accentColorToUse, (linkTextColors.defaultColor shr 24) and 0xff))

        if (forEditText) {
            if (colorsMatchRgb(accentColor, highlightColor))
                highlightColor = colorWithAlpha(accentColorToUse, (highlightColor shr 24) and 0xff)

            // From API 29 on, TextView exposes the cursor and handle drawables directly, so they
            // are tinted without reflection.
            if (Build.VERSION.SDK_INT > 28) {
                textCursorDrawable?.applyTint(accentColorToUse)
                textSelectHandle?.applyTint(accentColorToUse)
                textSelectHandleLeft?.applyTint(accentColorToUse)
                textSelectHandleRight?.applyTint(accentColorToUse)
            } else {
                try {
                    // Up to API 28, the handle and cursor resource ids are read from private
                    // TextView fields. Fresh drawables are loaded from them, tinted, and stored
                    // into the matching fields of the TextView's mEditor object.
                    val mTextSelectHandleRes = with(TextView::class.java.getDeclaredField("mTextSelectHandleRes")) {
                        isAccessible = true
                        getInt(this@applyWhitelabelToTextView)
                    }
                    val mTextSelectHandleLeftRes = with(TextView::class.java.getDeclaredField("mTextSelectHandleLeftRes")) {
                        isAccessible = true
                        getInt(this@applyWhitelabelToTextView)
                    }
                    val mTextSelectHandleRightRes = with(TextView::class.java.getDeclaredField("mTextSelectHandleRightRes")) {
                        isAccessible = true
                        getInt(this@applyWhitelabelToTextView)
                    }
                    val mCursorDrawableRes = with(TextView::class.java.getDeclaredField("mCursorDrawableRes")) {
                        isAccessible = true
                        getInt(this@applyWhitelabelToTextView)
                    }

                    val editor = with(TextView::class.java.getDeclaredField("mEditor")) {
                        isAccessible = true
                        get(this@applyWhitelabelToTextView)
                    }

                    with(editor.javaClass.getDeclaredField("mSelectHandleCenter")) {
                        isAccessible = true
                        set(editor, ResourceHelper.loadDrawable(ctx, mTextSelectHandleRes).applyTint(accentColorToUse))
                    }
                    with(editor.javaClass.getDeclaredField("mSelectHandleLeft")) {
                        isAccessible = true
                        set(editor, ResourceHelper.loadDrawable(ctx, mTextSelectHandleLeftRes).applyTint(accentColorToUse))
                    }
                    with(editor.javaClass.getDeclaredField("mSelectHandleRight")) {
                        isAccessible = true
                        set(editor, ResourceHelper.loadDrawable(ctx, mTextSelectHandleRightRes).applyTint(accentColorToUse))
                    }
                    // This branch only runs up to API 28. Below 28 the cursor goes into the
                    // two-element array field mCursorDrawable; at exactly 28 it goes into the
                    // single field mDrawableForCursor.
                    if (Build.VERSION.SDK_INT < 28) {
                        with(editor.javaClass.getDeclaredField("mCursorDrawable")) {
                            isAccessible = true
                            set(
                                editor,
                                arrayOf(
                                    ResourceHelper.loadDrawable(ctx, mCursorDrawableRes).applyTint(accentColorToUse),
                                    ResourceHelper.loadDrawable(ctx, mCursorDrawableRes).applyTint(accentColorToUse)
                                )
                            )
                        }
                    } else {
                        try {
                            with(editor.javaClass.getDeclaredField("mDrawableForCursor")) {
                                isAccessible = true
                                set(
                                    editor,
                                    ResourceHelper.loadDrawable(ctx, mCursorDrawableRes).applyTint(accentColorToUse)
                                )
                            }
                        } catch (t: Throwable) {
                            // A failure with the cursor field alone is logged here, so the handles
                            // already replaced stay tinted.
                            logThrowable(2, t)
                        }
                    }
                } catch (t: Throwable) {
                    // Any other reflection failure is logged, and changes made before it stay in
                    // place.
                    logThrowable(6, t)
                }
            }
        }
    }
}

/**
 * When the toolbar accent differs from the theme accent, the field is tinted in two passes. The
 * first pass, with forceComplexLayout false, recolors the text, cursor and handles and registers a
 * callback through onLayoutChange with host. That callback runs the second pass. The second pass
 * recolors the enclosing TextInputLayout's hint, and also its box background and stroke where
 * their RGB equals the theme accent, keeping each color's alpha. The second pass registers nothing
 * further.
 */
internal fun EditText.applyWhitelabel(host: Fragment? = null, forceComplexLayout: Boolean = false) {
    val accentColor = ResourceHelper.getAccentColor(context)
    val accentColorToUse = ResourceHelper.getToolbarAccentColor(context)

    if (accentColorToUse != accentColor) {
        if (forceComplexLayout) {
            // A field outside any TextInputLayout gets nothing in this pass.
            getTextInputLayout()?.let { wrapper ->
                wrapper.setHintTextColor(ColorStateList.valueOf(accentColorToUse))

                if (colorsMatchRgb(accentColor, wrapper.boxBackgroundColor))
                    wrapper.setBoxBackgroundColor(colorWithAlpha(accentColorToUse, (wrapper.boxBackgroundColor shr 24) and 0xff))

                if (colorsMatchRgb(accentColor, wrapper.boxStrokeColor))
                    wrapper.setBoxStrokeColor(colorWithAlpha(accentColorToUse, (wrapper.boxStrokeColor shr 24) and 0xff))
            }
        } else {
            // forEditText is forced to true, so the cursor and handles are tinted even when
            // isTextSelectable is false.
            applyWhitelabelToTextView(forEditText = true)

            // Once laid out, the wrapping TextInputLayout can be tinted as well
            onLayoutChange(host) { applyWhitelabel(forceComplexLayout = true) }
        }
    }
}

/**
 * Sets the app font that matches the current typeface's bold and italic flags; a null typeface
 * counts as regular. When the accents differ, it also recolors the text and builds a new
 * compound-drawable tint in tintStates order. Enabled and checked gets the toolbar accent over the
 * surface. Enabled and unchecked gets the on-surface color layered over the surface at opacity
 * 0.54, and both disabled states get it at 0.38.
 */
internal fun android.widget.CheckedTextView.applyWhitelabelToCheckedTextView(ctx: Context) {
    AppLogger.applyFont(
        this,
        when {
            typeface == null -> AppLogger.fontDefault
            typeface.isBold && typeface.isItalic -> AppLogger.fontBoldItalic
            typeface.isBold -> AppLogger.fontBold
            typeface.isItalic -> AppLogger.fontItalic
            else -> AppLogger.fontDefault
        }
    )

    val accentColor = ResourceHelper.getAccentColor(ctx)
    val accentColorToUse = ResourceHelper.getToolbarAccentColor(ctx)

    if (accentColorToUse != accentColor) {
        applyWhitelabelToTextView(ctx)

        val surfaceColor = ResourceHelper.getSurfaceColor(ctx)
        // Falls back to ResourceHelper's primary icon color when the theme has no colorOnSurface.
        val onSurfaceColor = ResourceHelper.getThemeColor(ctx, R.attr.colorOnSurface, ResourceHelper.getPrimaryIconColor(ctx))

        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList(
            tintStates,
            intArrayOf(
                MaterialColors.layer(surfaceColor, accentColorToUse, 1f),
                MaterialColors.layer(surfaceColor, onSurfaceColor, 0.54f),
                MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f),
                MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f)
            )
        ))
    }
}

/**
 * Applies the font that matches the current typeface, then calls applyCheckTint with 1f as
 * uncheckedOpacity. run returns applyCheckTint's Boolean, which is true when the tint list was
 * replaced.
 */
internal fun CompoundButton.applyWhitelabelToCompoundButton(
    ctx: Context = context,
    colorStateList: ColorStateList? = buttonTintList,
    buttonTintListColorStateList: ((ColorStateList) -> Unit)? = null
) = run {
    AppLogger.applyFont(
        this,
        when {
            typeface == null -> AppLogger.fontDefault
            typeface.isBold && typeface.isItalic -> AppLogger.fontBoldItalic
            typeface.isBold -> AppLogger.fontBold
            typeface.isItalic -> AppLogger.fontItalic
            else -> AppLogger.fontDefault
        }
    )

    applyCheckTint(ctx, 1f, colorStateList, buttonTintListColorStateList)
}

/**
 * Recolors a check control when the toolbar accent differs from the theme accent. The text goes
 * through applyWhitelabelToTextView, and a RippleDrawable background gets a new ripple list. The
 * button tint is rebuilt only when its enabled-and-checked color has the same RGB as the theme
 * accent layered over the surface at uncheckedOpacity. That slot then becomes the toolbar accent
 * at the same opacity. With 1f and an opaque accent, layering gives the accent itself, so the test
 * becomes a plain RGB match.
 */
internal fun CompoundButton.applyCheckTint(
    ctx: Context = context,
    uncheckedOpacity: Float = 1f,
    baseStateList: ColorStateList? = buttonTintList,
    stateListOverride: ((ColorStateList) -> Unit)? = null
): Boolean {
    val accentColor = ResourceHelper.getAccentColor(ctx)
    val accentColorToUse = ResourceHelper.getToolbarAccentColor(ctx)

    if (accentColorToUse != accentColor) {
        applyWhitelabelToTextView(ctx)

        // The background is mutated before its color is set, so drawables that share state with it
        // are not changed. This value is the alpha passed to colorWithAlpha for the ripple's
        // default row. Divided by 256, it is also the layer opacity for the disabled-and-checked
        // slot: 51 gives about 0.2.
        val alpha = if (ResourceHelper.isDarkTheme(ctx)) 51 else 31

        (background?.mutate() as? RippleDrawable)?.setColor(
            ColorStateList(
                rippleStates,
                intArrayOf(
                    colorWithAlpha(accentColorToUse, 26),
                    colorWithAlpha(ResourceHelper.getColorResource(ctx, R.attr.iconActive), alpha)
                )
            )
        )

        if (baseStateList != null) {
            if (colorsMatchRgb(
                    baseStateList.getColorForState(tintStates[0], baseStateList.defaultColor),
                    MaterialColors.layer(ResourceHelper.getSurfaceColor(ctx), accentColor, uncheckedOpacity)
                )
            ) {
                // Slots 1 and 3 are copied from the base list. Slot 2 is copied too, unless
                // stateListOverride is given; then it becomes the toolbar accent layered over the
                // surface at alpha / 256.
                val newStates = ColorStateList(
                    tintStates,
                    intArrayOf(
                        MaterialColors.layer(ResourceHelper.getSurfaceColor(ctx), accentColorToUse, uncheckedOpacity),
                        baseStateList.getColorForState(tintStates[1], baseStateList.defaultColor),
                        if (stateListOverride == null)
                            baseStateList.getColorForState(tintStates[2], baseStateList.defaultColor)
                        else
                            MaterialColors.layer(ResourceHelper.getSurfaceColor(ctx), accentColorToUse, alpha / 256f),
                        baseStateList.getColorForState(tintStates[3], baseStateList.defaultColor)
                    )
                )

                // With stateListOverride, the caller decides where the new list goes, and
                // buttonTintList is left untouched.
                if (stateListOverride != null)
                    stateListOverride(newStates)
                else
                    buttonTintList = newStates

                return true
            }
        }
    }

    // Returns false when the accents are equal, when there is no base tint list, or when its
    // checked color is not the theme accent.
    return false
}

/**
 * Wraps the optional callbacks in a TextWatcherAdapter, registers it and returns it. The caller
 * can later pass it to removeTextChangedListener.
 */
internal fun TextView.addTextWatcher(
    beforeText: ((text: CharSequence, start: Int, count: Int, after: Int) -> Unit)? = null,
    onText: ((text: CharSequence, start: Int, before: Int, count: Int) -> Unit)? = null,
    afterText: ((text: Editable) -> Unit)? = null
) = TextWatcherAdapter(
    beforeText,
    onText,
    afterText
).also { addTextChangedListener(it) }

internal fun TextView.addOnTextChangedListener(value: (text: CharSequence, start: Int, before: Int, count: Int) -> Unit) =
    addTextWatcher(onText = value)

internal fun TextView.addAfterTextChangedListener(value: (text: Editable) -> Unit) =
    addTextWatcher(afterText = value)

/**
 * The default replacer returns null, which leaves the text as typed.
 */
internal fun TextView.addTextReplacer(replace: (String) -> String? = { null }) =
    addTextReplacerWithComparison { _, s -> replace(s) }

/**
 * Lets replace rewrite the text after each edit, given the text before and after that edit.
 * Setting the text from afterTextChanged runs the watchers again. So when replace is applied to a
 * result it produced, it must return null or that same text, or the edits never settle. An empty
 * text is never passed to replace.
 */
internal fun TextView.addTextReplacerWithComparison(replace: (String, String) -> String?): TextWatcher {
    // Overwritten in beforeText before every afterText call, so this trimmed starting value only
    // holds until the first edit.
    var oldS: String = getTrimmedText()

    return addTextWatcher(
        beforeText = { text, _, _, _ ->
            oldS = text.toString()
        },
        afterText = { editable ->
            val s = editable.toString()

            if (s.isNotEmpty()) {
                val sReplaced = replace(oldS, s)
                if (sReplaced != null && s != sReplaced) {
                    try {
                        // Read before the text is replaced, because setting new text resets the
                        // caret.
                        val selectionStart = selectionStart

                        // Assigning the text triggers the watchers once more. Afterwards, only an
                        // EditText gets its caret back, clamped to the new length. For example,
                        // caret 7 in a 5-character result lands at 5, and -1 becomes 0.
                        text = sReplaced

                        (this@addTextReplacerWithComparison as? EditText)?.setSelection(
                            max(0, min(selectionStart, sReplaced.length))
                        )
                    } catch (t: Throwable) {
                        // A failure is logged; by then the text may already have been replaced.
                        logThrowable(6, t)
                    }
                }
            }
        }
    )
}

/**
 * Turns "" into null and returns any other string unchanged, including a whitespace-only one.
 */
internal fun String?.nullIfEmpty() =
    when (this) {
        null -> null
        else -> this.takeIf { isNotEmpty() }
    }

/**
 * The decor view serves only as the parent for layout parameters; the inflated view is returned
 * unattached.
 */
internal fun Activity.inflateActivityLayout(resource: Int): View = layoutInflater.inflate(resource, window.decorView as? ViewGroup, false)
/**
 * Uses the fragment's own view, when it exists, as the parent for layout parameters.
 * requireActivity throws when the fragment is not attached.
 */
internal fun Fragment.inflateFragmentLayout(resource: Int): View = requireActivity().layoutInflater.inflate(resource, view as? ViewGroup, false)
/**
 * With attachToRoot false, the inflated view is returned. With true, it is added to this group,
 * and LayoutInflater returns the group itself.
 */
fun ViewGroup.inflateLayout(layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
/**
 * Minus signs are ignored and the result is clamped to 0..max: "-5" gives 5, and "120" with max
 * 100 gives 100.
 */
internal fun String.parseIntegerUpTo(max: Int) = parseIntegerInRange(0, max, false)
/**
 * Out-of-range values are clamped rather than rejected, and text without digits gives null. With
 * min 1 and max 10, "0" gives 1, "15" gives 10 and "abc" gives null. acceptAllDigitSequences true
 * keeps minus signs via parseIntegerLocalized; false strips hyphens via parseIntegerPlain.
 */
internal fun String.parseIntegerInRange(min: Int, max: Int, acceptAllDigitSequences: Boolean): Int? = (if (acceptAllDigitSequences) parseIntegerLocalized() else parseIntegerPlain())?.let { if (it in min..max) it else if (it < min) min else max }
internal fun Activity.lockOrientationToCurrent() {
    // The USER_ variants keep the current landscape or portrait kind but still allow its reversed
    // form, following the sensor and the user's rotation setting. Any other current orientation
    // locks to portrait.
    requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    else
        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
}

fun Activity.resetOrientation() {
    // UNSPECIFIED hands the orientation choice back to the system.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

/**
 * On any IME action, the keyboard is hidden and focus cleared before andDo runs, and the action
 * counts as handled.
 */
fun TextView.clearFocusOnImeAction(andDo: (() -> Unit)? = null) = onImeAction {
    ResourceHelper.hideViewKeyboard(this)
    clearFocus()

    andDo?.invoke()
}

/**
 * Replaces any earlier editor action listener. action is wrapped to return true, so every IME
 * action is reported as handled.
 */
fun TextView.onImeAction(action: () -> Unit) {
    setOnEditorActionListener(
        ImeActionListener(
            this,
            {
                action()
                true
            }
        )
    )
}

@Suppress("DEPRECATION")
fun Activity.setSystemUiVisibilityFlags(isLightStatusBar: Boolean, isLightNavBar: Boolean) {
    // Kotlin's infix and/or apply left to right. The two light flags are first cleared from the
    // current value, then the requested ones are added, and all other flags are kept. For example,
    // a current value of LIGHT_STATUS_BAR plus FULLSCREEN with (false, true) gives FULLSCREEN plus
    // LIGHT_NAVIGATION_BAR.
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv() or
            (if (isLightStatusBar) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0) or
            (if (isLightNavBar) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0)
}

/**
 * Styles only the direct children of content, one level deep. Children that are a Button or one of
 * the listed app widget types are skipped. Every other child gets the font matching its typeface
 * and, depending on its type, the matching whitelabel function. EditText is tested before TextView
 * because every EditText is also a TextView.
 */
fun applyWhitelabelToChildren(content: ViewGroup, host: Fragment?) {
    (0 until content.childCount).map { content.getChildAt(it) }.forEach {
        val handled =
            it is Button ||
            it is com.dorderio.core.view.Button ||
            it is CheckBox ||
            it is RadioButton ||
            it is Switch ||
            it is CheckedTextView ||
            it is TextInputEditText ||
            it is com.dorderio.core.view.TextView

        // This local name shadows the parameter, and return@forEach skips only this child.
        val content = it.takeIf { !handled } ?: return@forEach

        // A framework Switch only gets its font here.
        if (content is android.widget.Switch) {
            AppLogger.applyFont(
                content,
                when {
                    content.typeface == null -> AppLogger.fontDefault
                    content.typeface.isBold && content.typeface.isItalic -> AppLogger.fontBoldItalic
                    content.typeface.isBold -> AppLogger.fontBold
                    content.typeface.isItalic -> AppLogger.fontItalic
                    else -> AppLogger.fontDefault
                }
            )
        } else if (content is CompoundButton) {
            content.applyWhitelabelToCompoundButton()
        } else if (content is android.widget.CheckedTextView) {
            content.applyWhitelabelToCheckedTextView(content.context)
        } else if (content is EditText) {
            AppLogger.applyFont(
                content,
                when {
                    content.typeface == null -> AppLogger.fontDefault
                    content.typeface.isBold && content.typeface.isItalic -> AppLogger.fontBoldItalic
                    content.typeface.isBold -> AppLogger.fontBold
                    content.typeface.isItalic -> AppLogger.fontItalic
                    else -> AppLogger.fontDefault
                }
            )
            // host is passed on for the layout callback that tints the surrounding
            // TextInputLayout.
            content.applyWhitelabel(host)
        } else if (content is TextView) {
            AppLogger.applyFont(
                content,
                when {
                    content.typeface == null -> AppLogger.fontDefault
                    content.typeface.isBold && content.typeface.isItalic -> AppLogger.fontBoldItalic
                    content.typeface.isBold -> AppLogger.fontBold
                    content.typeface.isItalic -> AppLogger.fontItalic
                    else -> AppLogger.fontDefault
                }
            )
            content.applyWhitelabelToTextView()
        }
    }
}

/**
 * Styles the dialog through AppLogger.styleAppCompatDialog, then whitelabels the rows of its list.
 * The list is the content view when that is a ListView, else the dialog's listView. Only rows that
 * already exist as children at this moment are touched, and a dialog without a list only gets the
 * style.
 */
internal fun AlertDialog.applyWhitelabelToDialog(host: Fragment?) {
    AppLogger.styleAppCompatDialog(this)

    val content = findViewById<View>(android.R.id.content) as? ListView ?: listView

    if (content != null)
        applyWhitelabelToChildren(content, host)
}

/**
 * Uses Locale.US, so enum-derived strings do not change with the device language, as they could
 * with the Turkish dotless i.
 */
fun Enum<*>.toLowerCaseName() = name.toLowerCaseUs()
fun String.toUpperCaseUs() = uppercase(Locale.US)
/**
 * A fixed Locale.US is used for keys and identifiers; toLowerCaseLocale follows the device
 * language instead.
 */
fun String.toLowerCaseUs() = lowercase(Locale.US)
@Suppress("DEPRECATION")
fun String.toLowerCaseLocale() = lowercase(Locale.getDefault())
/**
 * Splits on underscores, drops trailing empty parts, lower-cases and capitalizes each part, and
 * joins them with spaces: "BRAND_KIT_COLORS" gives "Brand Kit Colors". Each part is preceded by a
 * space, and substring(1) removes the first one. So inner empty parts leave double spaces, and an
 * input with no parts left, such as "" or "_", makes substring(1) throw.
 */
fun String.snakeCaseToTitle() = buildString { this@snakeCaseToTitle.split('_').dropLastWhile { it.isEmpty() }.toTypedArray().forEach { append(' '); append(it.toLowerCaseUs().capitalizeFirst()) } }.substring(1)
/**
 * Only a lowercase first character changes, to its uppercase form. Anything else, including an
 * empty string, is returned as is.
 */
fun String.capitalizeFirst(): String = if (isNotEmpty() && this[0].isLowerCase()) replaceFirstChar { it.uppercaseChar() } else this
fun String.decapitalize(): String = if (isNotEmpty() && this[0].isUpperCase()) replaceFirstChar { if (it.isUpperCase()) it.lowercaseChar() else it } else this
/**
 * Returns the path part of a document Uri's id: "primary:Download/a.pdf" gives "Download/a.pdf".
 * When the last ':' is at index 0 or 1 or is missing, the text after the first encoded colon "%3A"
 * is used, or the whole id when there is none. For a Uri that is not a document, getDocumentId
 * throws. That is logged, and MediaStore image, video and audio Uris give their last segment, so
 * the images Uri plus "/42" gives "42". Other Uris give their path, or the whole string when they
 * have none.
 */
fun Uri.getDocumentPath() = try {
    DocumentsContract.getDocumentId(this).let { docId ->
        docId.lastIndexOf(':').let { if (it > 1) docId.substring(it + 1) else docId.substringAfter("%3A") }
    }
} catch (t: Throwable) {
    logException(t)

    toString().let { uriString ->
        when {
            uriString.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) ->
                uriString.removePrefix(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()).removePrefix(File.separator).substringAfterLast(File.separator)

            uriString.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) ->
                uriString.removePrefix(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()).removePrefix(File.separator).substringAfterLast(File.separator)

            uriString.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) ->
                uriString.removePrefix(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()).removePrefix(File.separator).substringAfterLast(File.separator)

            else -> this.path ?: return uriString
        }
    }
}
/**
 * Parses the same way as getDocumentPath but keeps the part before the last ':', so "image:1234"
 * gives "image" and "primary:Download/a.pdf" gives "primary". Outside document Uris, the
 * MediaStore image, video and audio Uris map to "image", "video" and "audio". Other Uris give
 * their path, or the whole string.
 */
fun Uri.getDocumentMediaType() = try {
    DocumentsContract.getDocumentId(this).let { docId ->
        docId.lastIndexOf(':').let { if (it > 1) docId.substring(0, it) else docId.substringBeforeLast("%3A") }
    }
} catch (t: Throwable) {
    logException(t)

    toString().let { uriString ->
        when {
            uriString.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) ->
                "image"

            uriString.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) ->
                "video"

            uriString.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) ->
                "audio"

            else -> this.path ?: return uriString
        }
    }
}

/**
 * Java's Locale may report Indonesian, Yiddish and Hebrew under the older codes "in", "ji" and
 * "iw". These are mapped to "id", "yi" and "he", and every other code is left as it is.
 */
fun getNormalizedLanguage(locale: Locale): String =
    locale.language.let { l ->
        when (l) {
            "in" -> "id"
            "ji" -> "yi"
            "iw" -> "he"
            else -> l
        }
    }

/**
 * When ResourceHelper.isAtLeastNougat is true, the heading goes into the sub text; otherwise it
 * replaces the content title.
 */
fun NotificationCompat.Builder.setNotificationHeading(heading: String): NotificationCompat.Builder = if (ResourceHelper.isAtLeastNougat) setSubText(heading) else setContentTitle(heading)

/**
 * The label is looked up through ResourceHelper.getString, so callers pass a string resource id
 * rather than text.
 */
fun NotificationCompat.Builder.addNotificationAction(iconId: Int, stringResId: Int, intent: PendingIntent): NotificationCompat.Builder =
    addAction(
        iconId,
        ResourceHelper.getString(stringResId),
        intent
    )

/**
 * Creates the channel once and always returns channelId, so the result can go straight to a
 * notification builder. Below API 26 there are no channels and nothing happens. An existing
 * channel is kept unchanged, and a failed lookup is logged before creation is tried anyway.
 * Importance comes from the text after the id's last '.': "orders.4" gives IMPORTANCE_HIGH and
 * "orders.2" gives LOW. An id without a dot, or with another suffix, gets DEFAULT. HIGH and MAX
 * channels also turn on lights and vibration.
 */
@SuppressLint("NewApi")
fun Context.createNotificationChannelCompat(channelId: String, channelName: String): String {
    if (Build.VERSION.SDK_INT < 26)
        return channelId

    try {
        if (notificationManager.getNotificationChannel(channelId) != null)
            return channelId
    } catch (t: Throwable) {
        logThrowable(6, t)
    }

    val importance =
        when (channelId.substringAfterLast('.')) {
            "0" -> NotificationManager.IMPORTANCE_NONE
            "1" -> NotificationManager.IMPORTANCE_MIN
            "2" -> NotificationManager.IMPORTANCE_LOW
            "4" -> NotificationManager.IMPORTANCE_HIGH
            "5" -> NotificationManager.IMPORTANCE_MAX
            else -> NotificationManager.IMPORTANCE_DEFAULT
        }

    val notificationChannel = NotificationChannel(channelId, channelName, importance)

    if (importance >= NotificationManager.IMPORTANCE_HIGH) {
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
    }

    notificationManager.createNotificationChannel(notificationChannel)

    return channelId
}

/**
 * Drops ASCII hyphens before parsing, so "-42" gives 42. A locale minus sign that is a different
 * character is still turned into '-' by parseIntegerLocalized and kept.
 */
fun String.parseIntegerPlain(): Int? = replace("-", "").parseIntegerLocalized()

/**
 * Falls back to the ASCII hyphen when reading the locale's minus sign throws.
 */
fun DecimalFormatSymbols.minusSignSafe(): Char = try {
    minusSign
} catch (t: Throwable) {
    logThrowable(5, t)
    '-'
}

/**
 * Falls back to '%' when reading the locale's percent sign throws.
 */
fun DecimalFormatSymbols.percentSafe(): Char = try {
    percent
} catch (t: Throwable) {
    logThrowable(5, t)
    '%'
}

/**
 * Turns the locale's minus sign into '-', then drops every character that is neither a digit nor
 * '-', so separators and letters vanish. For example, "1 234 kg" gives 1234 and "12.5" gives 125.
 * An empty result or a lone "-" gives null. BigDecimal parses what remains, and toInt keeps only
 * the low 32 bits of values too large for an Int.
 */
fun String.parseIntegerLocalized(): Int? {
    val minus = ResourceHelper.decimalFormatSymbols.minusSignSafe()
    // Built on the first call, then reused through the top-level var.
    if (intStripRegex == null)
        intStripRegex = Regex("[^\\-\\d]+")
    return replace(minus, '-')
        .replace(intStripRegex!!, "")
        .takeIf { it.isNotEmpty() && it != "-" }
        ?.let { BigDecimal(it) }
        ?.toInt()
}

/**
 * toMutableSet keeps insertion order. The result lists this iterable's distinct elements first,
 * then the new ones from other: [3, 1, 3] union [1, 2] gives {3, 1, 2}.
 */
infix fun <T> Iterable<T>.union(other: Iterable<T>): Set<T> {
    val set = this.toMutableSet()
    set.addAll(other)
    // Keeps every element that is in either of the two
    return set
}

fun scanMediaFile(context: Context, uri: Uri, originalPath: String? = null) {
    // From API 29 on, the path is scanned through MediaScannerConnection. The path is
    // originalPath, else the Uri's path, else the whole Uri string. Older versions broadcast the
    // Uri with ACTION_MEDIA_SCANNER_SCAN_FILE.
    if (Build.VERSION.SDK_INT > 28) {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(originalPath ?: uri.path ?: uri.toString()),
            null,
            null
        )
    } else
        @Suppress("DEPRECATION")
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
}

/**
 * With a filter the last matching screen is returned. Without one, the last screen is returned.
 */
internal fun FragmentManager?.getLastScreen(filter: ((ScreenFragment) -> Boolean)?): ScreenFragment? =
    this?.fragments?.asSequence()?.filterIsInstance<ScreenFragment>()?.let { screens ->
        if (filter != null) screens.lastOrNull(filter) else screens.lastOrNull()
    }

/**
 * Apps targeting API 31 or higher must state each PendingIntent's mutability, so FLAG_IMMUTABLE is
 * added there. FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and replaces its
 * extras with the new ones.
 */
fun getPendingIntentFlags(): Int {
    return when {
        Build.VERSION.SDK_INT > 30 -> PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else -> PendingIntent.FLAG_UPDATE_CURRENT
    }
}

/**
 * ACTION_OPEN_DOCUMENT is used only when isDocument is true and the API level is 30 or higher.
 * Every other case gets ACTION_GET_CONTENT with the same MIME type.
 */
fun createGetContentIntent(mimeType: String, isDocument: Boolean = false): Intent {
    val pickIntent = Intent(
        if (isDocument && Build.VERSION.SDK_INT > 29)
            Intent.ACTION_OPEN_DOCUMENT
        else
            Intent.ACTION_GET_CONTENT
    ).setType(mimeType)
    return pickIntent
}

/**
 * The foreground-service form needs API 26. Below it, or when asForegroundService is false, a
 * plain service PendingIntent is made. Both use getPendingIntentFlags.
 */
fun Context.getServicePendingIntent(requestCode: Int, serviceIntent: Intent, asForegroundService: Boolean): PendingIntent =
    if (asForegroundService && Build.VERSION.SDK_INT >= 26)
        PendingIntent.getForegroundService(this, requestCode, serviceIntent, getPendingIntentFlags())
    else
        PendingIntent.getService(this, requestCode, serviceIntent, getPendingIntentFlags())

/**
 * For example, "rename" gives "DIALOG_rename".
 */
fun toDialogTag(name: String) = "DIALOG_$name"

/**
 * Turns the locale's minus sign into '-' and its decimal separator into '.'. Then it drops
 * everything except digits, '-', '.' and backslash before BigDecimal parses the rest. With ',' as
 * separator, "-3,5 kg" gives -3.5 and "1 234,5" gives 1234.5. An empty result or a lone "-" gives
 * null. Text BigDecimal rejects, such as "1.234,5", which becomes "1.234.5", is logged and also
 * gives null.
 */
fun String.parseDoubleLocalized(): Double? {
    val minus = ResourceHelper.decimalFormatSymbols.minusSignSafe()
    val separatorsNormalized = replace(minus, '-')
        .replace(ResourceHelper.decimalFormatSymbols.decimalSeparator, '.')
    if (decimalStripRegex == null)
        decimalStripRegex = Regex("[^\\-\\d\\\\.]+")
    val number = separatorsNormalized.replace(decimalStripRegex!!, "")
    if (number.isNotEmpty() && number != "-") {
        try {
            return BigDecimal(number).toDouble()
        } catch (t: Throwable) {
            logError(t)
        }
    }
    return null
}

/**
 * True when the parent path contains "temp_content_uri_folder" anywhere and, if folderName is
 * given, also contains that text anywhere. It is a text test, not a path-prefix test. A file
 * without a parent gives false.
 */
internal fun File.isInTempContentFolder(folderName: String? = null) = parent?.run {
    contains("temp_content_uri_folder") && (folderName == null || contains(folderName))
} == true

/**
 * Leading and trailing whitespace is dropped; inner spaces stay.
 */
fun TextView.getTrimmedText() = text.toString().trim()

/**
 * Tests each element with equals, so an Int 1 does not match a Long 1 stored in the array. An
 * empty array gives false.
 */
fun JSONArray.contains(value: Any?): Boolean = (0 until length()).any { get(it) == value }

/**
 * Missing keys, empty strings and JSON null all give fallback. JSON null can come back from
 * optString as the text "null", which is why that text is checked; a real "null" string is treated
 * the same way.
 */
fun JSONObject.optStringOrNull(name: String, fallback: String? = null): String? {
    val value = optString(name)
    return if (value.isNotEmpty() && value != "null" && value != JSONObject.NULL.toString()) value else fallback
}

/**
 * The same rule for an array slot; an index out of range also gives fallback.
 */
fun JSONArray.optStringOrNull(index: Int, fallback: String? = null): String? {
    val value = optString(index)
    return if (value.isNotEmpty() && value != "null" && value != JSONObject.NULL.toString()) value else fallback
}

/**
 * Builds a one-line description of the intent. It lists the action, categories, data, type,
 * identifier, hex flags, package, component, bounds, clip data, extras and selector, with one
 * space between the parts that are present. The selector is described by this same function, one
 * level deeper each time. From depth 10 on, its plain toString is used instead.
 */
fun Intent.toFullString(depth: Int = 0): String {
    val b = StringBuilder()
    var first = true

    // Puts a single space before every part except the first.
    fun appendSeparator() {
        if (!first)
            b.append(' ')
        first = false
    }

    if (action != null) {
        appendSeparator()
        b.append("act=")
        b.append(action)
    }
    if (categories != null) {
        appendSeparator()
        b.append("cat=[")
        categories.joinTo(b, ",")
        b.append("]")
    }
    if (data != null) {
        appendSeparator()
        b.append("dat=")
        b.append(data)
    }
    if (type != null) {
        appendSeparator()
        b.append("typ=")
        b.append(type)
    }
    // getIdentifier only exists from API 29 on.
    if (Build.VERSION.SDK_INT >= 29 && identifier != null) {
        appendSeparator()
        b.append("id=")
        b.append(identifier)
    }
    if (flags != 0) {
        appendSeparator()
        b.append("flg=0x")
        // Written in hex without padding: flags 268435456 appear as flg=0x10000000.
        b.append(flags.toHexString())
    }
    if (`package` != null) {
        appendSeparator()
        b.append("pkg=")
        b.append(`package`)
    }
    if (component != null) {
        appendSeparator()
        b.append("cmp=")
        b.append(component!!.flattenToShortString())
    }
    if (sourceBounds != null) {
        appendSeparator()
        b.append("bnds=")
        b.append(sourceBounds!!.toShortString())
    }
    if (clipData != null) {
        appendSeparator()
        b.append("clip={")
        b.append(clipData)
        b.append('}')
    }
    if (extras != null) {
        appendSeparator()
        // The Bundle's own toString supplies the text for the extras.
        b.append(extras)
    }
    if (selector != null) {
        appendSeparator()
        b.append("sel={")
        // Nested selectors are only expanded up to a limited depth
        b.append(if (depth < 10) selector!!.toFullString(depth + 1) else selector.toString())
        b.append("}")
    }
    return b.toString()
}

/**
 * Reads the input stream to its end but does not close it; the caller owns the stream. The skip
 * test needs a DocumentFile, so without one the file is always rewritten.
 */
fun copyStreamToFile(
    input: InputStream,
    file: File,
    sourceUri: Uri,
    sourceDocumentFile: DocumentFile?,
    sourceBytesLength: Long
) {
    // If the file we want to copy to (usually a temp file) does not exist, does not have the right
    // length, or probably may be another file - copy the stream
    if (file.exists() && file.length() == sourceBytesLength && sourceDocumentFile != null && file.lastModified() == sourceDocumentFile.lastModified()) {
        logInfo("Skipped copying $sourceUri to ${file.path}, same file already exists")
    } else {
        // Deleting first means no bytes of an older, longer file survive the copy.
        file.delete()
        file.createNewFile()

        file.outputStream().use {
            input.copyTo(it)
        }

        // If we have the properties of the original document, preserve the modification date
        if (sourceDocumentFile != null && sourceDocumentFile.lastModified() > 0L)
            // Giving the copy the source's timestamp lets both the skip test here and getFile's
            // collision loop recognize it as the same document next time. A time of 0 counts as
            // unknown, and nothing is set.
            file.setLastModified(sourceDocumentFile.lastModified())

        logInfo("Copied $sourceUri to ${file.path}")
    }
}

/**
 * Opens the stream and copies it through copyStreamToFile, using the DocumentFile's length or else
 * available(), then closes it. A null stream means nothing happens and no error is reported.
 */
fun copyUriToFile(sourceUri: Uri, file: File, context: Context, sourceDocumentFile: DocumentFile?) {
    context.contentResolver.openInputStream(sourceUri)?.use {
        copyStreamToFile(
            it,
            file,
            sourceUri,
            sourceDocumentFile,
            sourceDocumentFile?.length() ?: it.available().toLong()
        )
    }
}

// region JSON

fun <T> fromJson(json: String, typeToken: TypeToken<T>): T? = json.fromJsonSafe(typeToken)

/**
 * As an extension, this would clash on the JVM with the top-level fromJson(String, TypeToken)
 * above, hence the JvmName.
 */
@JvmName("fromJsonExt")
fun <T> String.fromJson(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

inline fun <reified T> String.fromJson(): T? = fromJsonSafe(object : TypeToken<T>() {})

/**
 * A null bundle gives null before any lookup.
 */
fun <T> fromJson(bundle: Bundle?, key: String, typeToken: TypeToken<T>): T? = bundle?.getJsonExtraFromBundle(key, typeToken)

fun <T> String.fromJsonString(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

inline fun <reified T> String.fromJsonWithType(): T? = fromJsonSafe(object : TypeToken<T>() {})

/** For Java: parses [json] as [typeToken]'s type, null when it does not parse. */
fun <T> fromJsonWithType(json: String, typeToken: TypeToken<T>): T? = json.fromJsonSafe(typeToken)

inline fun <reified T> String.jsonToObject(): T? = fromJsonSafe(object : TypeToken<T>() {})

fun <T> parseJson(json: String, typeToken: TypeToken<T>): T? = json.fromJsonSafe(typeToken)

@JvmName("parseJsonExt")
fun <T> String.parseJson(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

fun <T> String.parseJsonAs(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

fun <T> String.toObject(typeToken: TypeToken<T>): T? = fromJsonSafe(typeToken)

/**
 * The token must describe List<String>; any parse failure gives null.
 */
fun parseStringList(json: String, typeToken: TypeToken<List<String>>): List<String>? = json.fromJsonSafe(typeToken)

fun <T> Bundle.getJson(key: String, typeToken: TypeToken<T>): T? = getJsonExtraFromBundle(key, typeToken)

@JvmName("getJsonExtraExt")
fun <T> Bundle.getJsonExtra(key: String, typeToken: TypeToken<T>): T? = getJsonExtraFromBundle(key, typeToken)

fun <T> getJsonExtra(bundle: Bundle?, key: String, typeToken: TypeToken<T>): T? = bundle?.getJsonExtraFromBundle(key, typeToken)

fun <T> Intent.getJsonExtra(key: String, typeToken: TypeToken<T>): T? = getJsonExtraFromIntent(key, typeToken)

fun <T> Bundle.optJson(key: String, typeToken: TypeToken<T>): T? = getJsonExtraFromBundle(key, typeToken)

/**
 * Serialized with the value's runtime class; the overload below takes a TypeToken for generic
 * values.
 */
fun Bundle.putJson(key: String, value: Any) = putJsonExtra(key, value)

fun <T> Bundle.putJson(key: String, value: T, typeToken: TypeToken<T>) = putJsonExtraTyped(key, value, typeToken)

fun toJson(value: Any): String = value.toJsonString()

@JvmName("toJsonExt")
fun Any.toJson(): String = toJsonString()

fun <T> T.toTypedJson(typeToken: TypeToken<T>): String = toJsonWithType(typeToken)

/** The value stored in the preferences under [key] as JSON, read back as [typeToken]'s type. */
/** The JSON stored under [key] as [typeToken]'s type; an empty list ("[]") when nothing is stored. */
fun <T> SharedPreferences.getObject(key: String, typeToken: TypeToken<T>): T = app.display.PreferencesKt.getObject(this, key, typeToken)

/**
 * These JSONObject aliases all follow optStringOrNull: missing, empty and null values give the
 * fallback, or null when there is none.
 */
fun JSONObject.optNonEmptyString(name: String, fallback: String? = null): String? = optStringOrNull(name, fallback)

fun JSONArray.optNonEmptyStringAt(index: Int): String? = optStringOrNull(index)

fun JSONObject.optNullableString(name: String): String? = optStringOrNull(name)

fun JSONObject.optStringOrDefault(name: String, fallback: String? = null): String? = optStringOrNull(name, fallback)

fun JSONObject.stringOrNull(name: String): String? = optStringOrNull(name)

fun JSONObject.getStringOrNull(name: String): String? = optStringOrNull(name)

fun JSONObject.jsonStringOrNull(name: String): String? = optStringOrNull(name)

fun JSONObject.getJsonString(name: String): String? = optStringOrNull(name)

/**
 * A null array gives false.
 */
fun jsonArrayContains(array: JSONArray?, value: Any?) = array?.contains(value) == true

@JvmName("jsonArrayContainsExt")
fun JSONArray.jsonArrayContains(value: Any?) = contains(value)

fun JSONArray.hasValue(value: Any?) = contains(value)

/**
 * JSONObject.put with a null value removes the key, so a null value gives an empty object.
 */
fun jsonObjectOf(name: String, value: Any?): JSONObject = JSONObject().put(name, value)

fun jsonOf(name: String, value: Any?): JSONObject = JSONObject().put(name, value)

/** True when the JSON text holds [value] as one of its strings. */
fun containsString(json: String?, value: String) = json?.contains("\"$value\"") == true

// endregion

// region Strings

@get:JvmName("getTrimmedTextExt")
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

/**
 * "ORDER_SENT" gives "Order Sent", and toAnalyticsString turns that back into "order_sent".
 */
fun analyticsName(value: Enum<*>) = value.name.snakeCaseToTitle()

fun toAnalyticsString(name: String) = name.lowercase(Locale.US).replace(' ', '_')

/** The value of the constant's SerializedName annotation, else its name in lower case. */
fun Enum<*>.serializedName(): String =
    javaClass.getField(name).getAnnotation(SerializedName::class.java)?.value ?: toLowerCaseName()

fun Enum<*>.mediaTypeName() = toLowerCaseName()

/**
 * "ORDER_SENT" gives "order sent", lower-cased in the device locale.
 */
fun Enum<*>.readable() = name.snakeCaseToTitle().lowercase(Locale.getDefault())

@get:JvmName("upperCaseLocaleIndependent")
val String.upperCaseLocaleIndependent: String
    get() = toUpperCaseUs()

/** A key for a map: lower case, with anything but letters and digits as underscores. */
fun String.normalizeKey() = lowercase(Locale.US).replace(Regex("[^a-z0-9]+"), "_")

/** The text in lower case with underscores as spaces, e.g. "US_LETTER" gives "us letter". */
val String.normalized: String
    get() = lowercase(Locale.US).replace('_', ' ')

@JvmName("normalizedLanguageOf")
fun Locale.getNormalizedLanguage(): String = getNormalizedLanguage(this)

@get:JvmName("getNormalizedLanguageExt")
val Locale.normalizedLanguage: String
    get() = getNormalizedLanguage(this)

/** An identifier made of the text: letters, digits and underscores only. */
fun String.toIdentifier() = replace(Regex("[^A-Za-z0-9_]"), "_")

/**
 * "ORDER_SENT" gives "order.sent".
 */
fun String.toTestId() = lowercase(Locale.US).replace('_', '.')

fun String.toDisplayText(): CharSequence = this

/**
 * roundToInt rounds halves up, so 12.5 gives 13 and -12.5 gives -12. NaN makes it throw.
 */
fun Float.toPercent() = roundToInt()

fun Double.toPercent() = roundToInt()

fun toRoundedInt(value: Float) = value.roundToInt()

/** The opacity from 0 to 1 as an alpha byte from 0 to 255. */
fun Float.toAlphaInt() = (this * 255).roundToInt().coerceIn(0, 255)

/**
 * Goes through Float, so the value is rounded to Float precision first.
 */
fun Double.toAlphaInt() = toFloat().toAlphaInt()

/** The number without fraction digits when it is whole, e.g. 16.0 gives "16". */
val Number.fixed: String
    get() = toDouble().let { if (it == it.toLong().toDouble()) it.toLong().toString() else ResourceHelper.formatDecimal(it) }

/**
 * Parses with the default date style of the device locale. Text in any other form, and any other
 * failure, gives null.
 */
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
    // Rounds up to a whole multiple of unit first: 61,001 ms with unit 1000 becomes 62,000 ms,
    // shown as "00:01:02". A unit of 0 or less leaves the value as it is.
    val millis = if (unit > 0) (this + unit - 1) / unit * unit else this
    val days = TimeUnit.MILLISECONDS.toDays(millis)
    // Each field keeps only its remainder, because days are shown separately: 90,061,000 ms is 1
    // day, 1 h, 1 min and 1 s, shown as "1d 01:01:01".
    val hours = TimeUnit.MILLISECONDS.toHours(millis) % 24
    val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
    // Locale.US keeps ASCII digits whatever the device language.
    val time = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    return if (days > 0) "${days}d $time" else time
}

fun getPercentSafe(locale: Locale) = DecimalFormatSymbols.getInstance(locale).percentSafe()

@JvmName("getPercentSafeExt")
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

@JvmName("inflateExt")
fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View = inflateLayout(layoutId, attachToRoot)

fun inflate(parent: ViewGroup, layoutId: Int, attachToRoot: Boolean) = parent.inflateLayout(layoutId, attachToRoot)

/**
 * No parent is given, so the layout_ attributes of the layout's root element are ignored.
 */
fun inflate(context: Context, layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, null)

/**
 * The fragment's view, when it exists, serves only as the parent for layout parameters; the result
 * is not attached.
 */
fun Fragment.inflate(layoutId: Int): View = layoutInflater.inflate(layoutId, view as? ViewGroup, false)

fun View.enable(enabled: Boolean) {
    isEnabled = enabled
    // Disabled views are drawn at half opacity.
    alpha = if (enabled) 1f else 0.5f
}

/** Widens the area that takes the view's touches by [px] on each side. */
fun View.enlargeHitBoundsBy(px: Float) {
    // Needs a View parent, because the parent holds the delegate; without one nothing happens. A
    // parent keeps a single touchDelegate, so enlarging a second child of the same parent replaces
    // the first.
    val parent = parent as? View ?: return
    // Posted so the hit rectangle is read after the pending layout pass.
    parent.post {
        val rect = Rect()
        getHitRect(rect)
        val extra = px.toInt()
        // Negative insets grow the rectangle, so a 40 × 40 view with px 8 takes touches over 56 ×
        // 56. toInt truncates px toward zero.
        rect.inset(-extra, -extra)
        parent.touchDelegate = TouchDelegate(rect, this)
    }
}

/**
 * All four conditions must hold. A laid-out view of zero width or height, or one waiting for a new
 * layout, counts as not laid out.
 */
val View.isFullyLaidOut: Boolean
    get() = isLaidOut && !isLayoutRequested && width > 0 && height > 0

fun View.isMeasured() = measuredWidth > 0 && measuredHeight > 0

/** Fades the view in or out; its visibility is the given one at once, for checks that read it back before the fade ends. */
fun View.animateVisibility(visibility: Int) {
    if (visibility == View.VISIBLE)
        fadeIn()
    else
        fadeOut(hideWhenDone = true)
    this.visibility = visibility
}

fun View.changeVisibility(visibility: Int) {
    this.visibility = visibility
}

fun ImageView.setImage(resourceId: Int) = setImageResource(resourceId)

/**
 * Only the top padding changes; the other three sides are read back from the view.
 */
@JvmName("setPaddingTopExt")
fun View.setPaddingTop(px: Int) = setPadding(paddingLeft, px, paddingRight, paddingBottom)

fun setPaddingTop(view: View, px: Int) = view.setPaddingTop(px)

fun View.setPaddingBottom(px: Int) = setPadding(paddingLeft, paddingTop, paddingRight, px)

@JvmName("setBottomPaddingExt")
fun View.setBottomPadding(px: Int) = setPaddingBottom(px)

fun setBottomPadding(view: View, px: Int) = view.setPaddingBottom(px)

fun View.setPaddingLeft(px: Int) = setPadding(px, paddingTop, paddingRight, paddingBottom)

fun View.setPaddingRight(px: Int) = setPadding(paddingLeft, paddingTop, px, paddingBottom)

fun View.setRightPadding(px: Int) = setPaddingRight(px)

fun View.setPaddingAll(px: Int) = setPadding(px, px, px, px)

@JvmName("applyPaddingExt")
fun View.applyPadding(px: Int) = setPaddingAll(px)

fun applyPadding(view: View, px: Int) = view.setPaddingAll(px)

/** Leaves [px] free below the content, for a bar that covers the bottom of the view. */
fun View.setBottomSpace(px: Int) = setPaddingBottom(px)

fun View.applyTopOffset(px: Int) = setPaddingTop(px)

fun View.setLayoutHeight(height: Int) {
    // Without layout parameters nothing changes. Assigning them back makes the view request a new
    // layout.
    layoutParams = layoutParams?.also { it.height = height }
}

/**
 * Null when the view's layout parameters have no margins.
 */
private val View.marginParams: ViewGroup.MarginLayoutParams?
    get() = layoutParams as? ViewGroup.MarginLayoutParams

/**
 * Each null argument keeps its current margin. A view without margin parameters is left alone.
 */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    marginParams?.let {
        it.setMargins(left ?: it.leftMargin, top ?: it.topMargin, right ?: it.rightMargin, bottom ?: it.bottomMargin)
        layoutParams = it
    }
}

/**
 * Reads 0 when there are no margin parameters, and setting it then does nothing.
 */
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

/**
 * marginEnd follows the layout direction: it is the right side in left-to-right layouts and the
 * left side in right-to-left layouts.
 */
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
    // Sets the Done key; any IME action then hides the keyboard and clears focus.
    imeOptions = EditorInfo.IME_ACTION_DONE
    clearFocusOnImeAction()
}

fun EditText.showKeyboardOnFocus() {
    // Replaces any earlier focus listener. Each time the field gains focus, it asks the input
    // method to show the keyboard.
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
    // Any IME action, not only search, then hides the keyboard and clears focus.
    clearFocusOnImeAction()
}

/**
 * The same setup as a search field, including the search action key.
 */
fun EditText.setupTextField() = setupSearchField()

fun TextView.onTextChange(action: (Editable?) -> Unit) = addOnAfterTextChangedListener(action)

/**
 * A plain watcher that only forwards afterTextChanged. It is registered and returned so it can be
 * removed later.
 */
fun TextView.addOnAfterTextChangedListener(action: (Editable?) -> Unit): android.text.TextWatcher =
    object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s)
    }.also { addTextChangedListener(it) }

fun TextView.addOnAfterTextChangedListenerInViews(action: (Editable?) -> Unit) = addOnAfterTextChangedListener(action)

// endregion

// region Context and activities

/** The application's context, available from anywhere once the process runs. */
val appContext: Context
    get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

/**
 * Each call repeats the reflective lookup of ActivityThread.currentApplication; nothing is cached.
 */
@JvmName("appContextOf")
fun appContext() = appContext

@get:JvmName("getPendingIntentFlagsExt")
val pendingIntentFlags: Int
    get() = getPendingIntentFlags()

fun getDisplaySize(context: Context, inDp: Boolean, orientation: Int?): Point =
    context.resources.configuration.screenSize(inDp, orientation)

/** True when the system's high contrast text is on. */
fun isHighContrast(context: Context) =
    android.provider.Settings.Secure.getInt(context.contentResolver, "high_text_contrast_enabled", 0) == 1

/** Longer than 16:9. */
fun isLongAspectScreen(context: Context) = context.resources.displayMetrics.let {
    // Divides the long side by the short one. 2400 × 1080 gives about 2.22, which is above 16 / 9
    // ≈ 1.78, so the result is true. Exactly 16:9, such as 1920 × 1080, gives false.
    maxOf(it.widthPixels, it.heightPixels).toFloat() / minOf(it.widthPixels, it.heightPixels) > 16f / 9f
}

/** True when the two colors look alike: their luminance differs by less than 0.2. */
fun isSimilarColor(color: Int, other: Int) =
    Math.abs(ColorUtils.calculateLuminance(color) - ColorUtils.calculateLuminance(other)) < 0.2

/**
 * Replaces the alpha byte with alpha, from 0 to 255, and keeps the RGB.
 */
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

/**
 * Calls action with the receiver right away, on the same thread.
 */
fun <T> T.withActivity(action: (T) -> Unit) = action(this)

// endregion

// region Files

fun createFilePickIntent(mimeType: String) = createGetContentIntent(mimeType)

fun File.toFileUri(): Uri = Uri.fromFile(this)

/**
 * deleteRecursively returns false when any part could not be deleted; a thrown error also gives
 * false.
 */
fun File.deleteSafely() = try {
    deleteRecursively()
} catch (t: Throwable) {
    false
}

fun File.deleteFile() = deleteSafely()

/** Empties the directory, or makes it when it does not exist. */
fun File.clearOrCreate(): File {
    // An existing directory is emptied but kept. For a plain file, listFiles returns null and
    // nothing is deleted. A missing path is created as a directory, and the mkdirs result is not
    // checked.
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

/** Helpers a few Kotlin classes call as Helpers.x. */
object Helpers {
    fun log(priority: Int, t: Throwable?) = logThrowable(priority, t)
    fun logDebug(message: String) = app.core.logDebug(message)
    fun isUrl(path: String) = path.startsWith("http://", true) || path.startsWith("https://", true)
    fun toUri(path: String): Uri = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(File(path))
}

// region Java callers' forms (a last Int is Kotlin's mask of defaulted arguments)

fun getTextString(editText: EditText): String = editText.text.toString()

/** "brand kit colors" or "BRAND_KIT_COLORS" reads "Brand Kit Colors". */
fun toReadableName(name: String): String =
    name.split(' ', '_').filter { it.isNotEmpty() }.joinToString(" ") { it.lowercase(Locale.getDefault()).capitalizeFirst() }

/** The name an asset is saved under: its file name without the extension. */
fun toAssetName(name: String?): String? = name?.substringBeforeLast('.')

fun upperCase(text: String) = text.toUpperCaseUs()
fun lowerCase(text: String) = text.toLowerCaseUs()
fun String.toLowerCaseUS() = toLowerCaseUs()
val String.upperCaseUs: String
    get() = toUpperCaseUs()

/**
 * When defaults has the 2 bit set, errorPrefix counts as omitted and the empty prefix is used;
 * otherwise a null prefix also becomes empty. So defaults 2 with the prefix "Extra " logs without
 * it.
 */
fun <T> fromJsonSafe(json: String, typeToken: TypeToken<T>, errorPrefix: String?, defaults: Int): T? =
    json.fromJsonSafe(typeToken, if (defaults and 2 != 0) "" else errorPrefix.orEmpty())

fun <T> fromJsonString(json: String, typeToken: TypeToken<T>, errorPrefix: String?, defaults: Int): T? =
    fromJsonSafe(json, typeToken, errorPrefix, defaults)

/**
 * The 2 bit of defaults drops fallback, so null is used for missing or empty values.
 */
fun optNonEmptyString(json: JSONObject, name: String, fallback: String?, defaults: Int): String? =
    json.optNonEmptyString(name, if (defaults and 2 != 0) null else fallback)

/** A pick intent for [mimeType]; documents open with ACTION_OPEN_DOCUMENT where the system has it. */
fun createPickIntent(mimeType: String, isDocument: Boolean) = createGetContentIntent(mimeType, isDocument)

/**
 * The 2 bit of defaults forces isDocument to false, giving ACTION_GET_CONTENT.
 */
fun createPickIntentWithDefaults(mimeType: String, isDocument: Boolean, defaults: Int) =
    createGetContentIntent(mimeType, isDocument && defaults and 2 == 0)

fun createNotificationChannel(context: Context, channelId: String, channelName: String) =
    context.createNotificationChannelCompat(channelId, channelName)

/**
 * Sets the text both as content text and as BigTextStyle text, so the expanded notification can
 * show all of it.
 */
fun setNotificationText(builder: NotificationCompat.Builder, text: String): NotificationCompat.Builder =
    builder.setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))

// endregion
