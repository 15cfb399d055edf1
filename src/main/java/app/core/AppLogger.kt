/*
 * Gathers app-wide helpers in one singleton: fan-out of messages and throwables to loggers
 * registered per priority, view and dialog styling with configurable font resources, network state
 * checks, stream and connection handling, Base64 and AES string encoding, clipboard, URL-opening
 * and HTML helpers. Many helpers are Kotlin extensions, and the plain and @JvmStatic wrappers at
 * the end expose the same behavior to Java and to qualified calls. The font id fields are shared
 * mutable state. They start at 0, which every styling path treats as unset, so they must be
 * assigned before any font is applied. Many helpers catch failures, report them through logError,
 * and return null, false or their input instead of throwing.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.appcompat.R
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import app.display.appName
import app.display.dpToPx
import app.display.getResourceString
import app.display.titleColor
import app.display.viewAccentColor
import app.system.clipboardManager
import app.system.connectivityManager
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.iToast

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import java.util.regex.Pattern

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AppLogger {
    /**
     * Falls back to the class name so that a throwable without a message still produces readable
     * text.
     */
    private fun Throwable.getMessageOrClassName() = message ?: javaClass.name

    @JvmStatic
    fun logThrowable(priority: Int, th: Throwable?) {
        // Looks up the loggers registered for this priority; when there are none, the safe call
        // makes the whole method a no-op. Above DEBUG, a logger's own failure is caught and
        // re-sent at DEBUG. At DEBUG or below nothing is caught, so that re-send cannot recurse a
        // second time; a failing DEBUG logger's exception propagates to the caller.
        LoggerRegistry.loggers[priority]?.forEach {
            if (priority > Log.DEBUG) {
                try {
                    it.logThrowable(th)
                } catch (e: Throwable) {
                    // A failing logger above debug priority is reported at debug priority
                    logThrowable(Log.DEBUG, e)
                }
            } else {
                it.logThrowable(th)
            }
        }
    }

    @JvmStatic fun logVerbose(e: Throwable?) = logThrowable(Log.VERBOSE, e)
    @JvmStatic fun logDebug(e: Throwable?) = logThrowable(Log.DEBUG, e)
    @JvmStatic fun logInfo(e: Throwable?) = logThrowable(Log.INFO, e)
    @JvmStatic fun logWarning(e: Throwable?) = logThrowable(Log.WARN, e)
    /**
     * Unlike the other throwable overloads, this one takes a non-null throwable.
     */
    @JvmStatic fun logError(tr: Throwable) = logThrowable(Log.ERROR, tr)

    /**
     * Uses the same dispatch and DEBUG fallback as logThrowable, but passes only a text message to
     * each logger.
     */
    private fun logMessage(priority: Int, message: String) {
        LoggerRegistry.loggers[priority]?.forEach {
            if (priority > Log.DEBUG) {
                try {
                    it.log(message)
                } catch (e: Throwable) {
                    // A failing logger above debug priority is reported at debug priority
                    logThrowable(Log.DEBUG, e)
                }
            } else {
                it.log(message)
            }
        }
    }

    /**
     * Sends the message and the optional throwable to each logger together. The catch parameter
     * shadows e, so the DEBUG fallback reports the logger's failure and not the original
     * throwable.
     */
    private fun logMessageWithThrowable(priority: Int, message: String, e: Throwable?) {
        LoggerRegistry.loggers[priority]?.forEach {
            if (priority > Log.DEBUG) {
                try {
                    it.logWithThrowable(message, e)
                } catch (e: Throwable) {
                    // A failing logger above debug priority is reported at debug priority
                    logThrowable(Log.DEBUG, e)
                }
            } else {
                it.logWithThrowable(message, e)
            }
        }
    }

    @JvmStatic fun logVerbose(msg: String) = logMessage(Log.VERBOSE, msg)
    @JvmStatic fun logDebug(msg: String) = logMessage(Log.DEBUG, msg)
    @JvmStatic fun logInfo(msg: String) = logMessage(Log.INFO, msg)
    @JvmStatic fun logWarning(msg: String) = logMessage(Log.WARN, msg)

    fun logInfo(msg: String, e: Throwable?) = logMessageWithThrowable(Log.INFO, msg, e)
    fun logWarning(msg: String, e: Throwable?) = logMessageWithThrowable(Log.WARN, msg, e)

    fun String.strippedHttpScheme(): String {
        return removePrefix("https://").removePrefix("http://")
    }

    fun View.setBackgroundTint(@ColorInt color: Int) {
        // Color.TRANSPARENT is 0, so passing 0 clears the tint list rather than tinting the view
        // fully transparent.
        backgroundTintList = if (color != Color.TRANSPARENT) ColorStateList.valueOf(color) else null
    }

    fun tintMenuIcons(menu: Menu, @ColorInt tint: Int) {
        val n = menu.size()

        if (n > 0) {
            (0 until n).forEach {
                menu.getItem(it).tintMenuItem(tint)
            }
        }
    }

    fun MenuItem.tintMenuItem(@ColorInt tint: Int) {
        // A null icon stays null, because tintDrawable returns null for it and the elvis falls
        // back to that same null.
        icon = icon.tintDrawable(tint) ?: icon
    }

    @JvmStatic
    fun ImageView.setImageTint(@ColorInt color: Int) {
        // Same convention as setBackgroundTint: 0 removes the image tint instead of applying it.
        imageTintList = if (color != Color.TRANSPARENT) ColorStateList.valueOf(color) else null
    }

    fun Drawable?.tintDrawable(@ColorInt tint: Int): Drawable? {
        var drawable = this ?: return null
        // Wrapping and then mutating gives this drawable its own state, so the tint does not
        // spread to other drawables that share the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate()
        DrawableCompat.setTint(drawable, tint)
        return drawable
    }

    /**
     * Font resource ids used by the styling helpers below; 0 means no font is configured for that
     * role.
     */
    var fontDefault = 0
    var fontItalic = 0
    var fontBold = 0
    var fontBoldItalic = 0
    var buttonFont = 0
    var dialogTitleFont = 0
    var titleFont = 0
    var summaryFont = 0
    var capsSummaryFont = 0

    /**
     * Replaces a static field of Typeface, looked up by name through reflection, with the loaded
     * font; the null receiver targets the static field. If the font fails to load, the field is
     * set to null. Any reflection failure is logged at error level and otherwise ignored.
     */
    fun setTypefaceField(fieldName: String, @FontRes id: Int, context: Context) {
        try {
            val field = Typeface::class.java.getDeclaredField(fieldName)
            field.isAccessible = true
            field[null] = id.loadFont(context)
        } catch (e: Throwable) {
            logError(e)
        }
    }

    /**
     * Returns null without touching resources when there is no context or the id is 0. A load
     * failure is logged with the id and also yields null.
     */
    private fun @receiver:FontRes Int.loadFont(context: Context?): Typeface? {
        if (context == null || this == 0) return null

        return try {
            ResourcesCompat.getFont(context, this)
        } catch (e: Exception) {
            logError(Exception("Could not load font $this", e))
            null
        }
    }

    /**
     * Returns true only when a font was actually loaded and set. An id of 0 or a failed load
     * leaves the current typeface unchanged and returns false, and styleButton relies on that
     * result for its bold fallback.
     */
    fun TextView.applyFont(@FontRes id: Int, context: Context = this.context): Boolean {
        if (id != 0) {
            val typeface = id.loadFont(context)
            if (typeface != null)
                this.typeface = typeface

            return typeface != null
        }

        return false
    }

    @SuppressLint("SetJavaScriptEnabled", "SdCardPath")
    fun WebView.setupWebView(@ColorInt backgroundColor: Int = Color.TRANSPARENT) {
        // History is cleared before configuring, so a reused WebView cannot navigate back to
        // earlier content.
        clearHistory()

        val webSettings = settings
        // Cache-backed app cache, DOM storage and database storage let pages keep data between
        // loads, while file URLs are denied access to other files and other origins.
        webSettings.javaScriptEnabled = true
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.domStorageEnabled = true
        webSettings.setAppCacheEnabled(true)
        webSettings.setAppCachePath(context.cacheDir.absolutePath)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        // A fully transparent color is replaced by an almost transparent one
        setBackgroundColor(if (backgroundColor != 0) backgroundColor else Color.argb(1, 0, 0, 0))
    }

    /**
     * Maps the view's current bold and italic style to the matching configured font; a null
     * typeface counts as regular. When the chosen id is 0, applyFont leaves the view unchanged.
     */
    fun applyTextStyle(textView: TextView?) {
        if (textView != null) {
            val typeface = textView.typeface
            val font = when {
                typeface == null -> fontDefault
                typeface.isBold && typeface.isItalic -> fontBoldItalic
                typeface.isBold -> fontBold
                typeface.isItalic -> fontItalic
                else -> fontDefault
            }

            textView.applyFont(font)
        }
    }

    /**
     * The title gets the dialog title font only when one is set. The message is restyled by its
     * current weight, and each button goes through the null-safe styleButton, so absent buttons
     * are skipped.
     */
    fun styleDialog(alertDialog: AlertDialog): AlertDialog {
        if (dialogTitleFont != 0)
            alertDialog.findViewById<View>(android.R.id.title).let { it as? TextView }?.applyFont(dialogTitleFont)

        applyTextStyle(alertDialog.findViewById<View>(android.R.id.message).let { it as? TextView })
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).styleButton()
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).styleButton()
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).styleButton()
        return alertDialog
    }

    /**
     * Same as styleDialog, but the title is found through the AppCompat alertTitle id, since that
     * dialog layout does not use android.R.id.title.
     */
    fun styleAppCompatDialog(alertDialog: androidx.appcompat.app.AlertDialog): androidx.appcompat.app.AlertDialog {
        if (dialogTitleFont != 0)
            alertDialog.findViewById<View>(R.id.alertTitle).let { it as? TextView }?.applyFont(dialogTitleFont)

        applyTextStyle(alertDialog.findViewById<View>(android.R.id.message).let { it as? TextView })
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).styleButton()
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).styleButton()
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).styleButton()
        return alertDialog
    }

    fun Button?.styleButton() {
        this?.let {
            // Buttons always take the view's accent color. If buttonFont is unset or fails to
            // load, the button falls back to the bold form of its current typeface.
            it.setTextColor(it.viewAccentColor)

            if (!it.applyFont(buttonFont))
                it.setTypeface(it.typeface, Typeface.BOLD)
        }
    }

    /**
     * Precondition: a non-null v must contain TextViews with the title and summary ids; otherwise
     * the casts throw.
     */
    fun styleListItem(v: View?, listingContent: Boolean) {
        v ?: return
        val title = v.findViewById<View>(android.R.id.title) as TextView
        val subtitle = v.findViewById<View>(android.R.id.summary) as TextView

        // The title prefers titleFont, together with the title color, and falls back to
        // buttonFont; with neither set, the title keeps its font.
        if (titleFont != 0) {
            title.setTextColor(v.titleColor)

            title.applyFont(titleFont)
        } else if (buttonFont != 0) {
            title.applyFont(buttonFont)
        }

        // Lets long titles wrap instead of being cut to one line.
        title.setSingleLine(false)

        // Listing rows with a caps font get trimmed, upper-cased summary text in the accent color.
        // Otherwise the summary uses summaryFont, then fontDefault, in that order.
        if (listingContent && capsSummaryFont != 0) {
            subtitle.text = subtitle.getTrimmedText().uppercase(Locale.getDefault())
            subtitle.setTextColor(v.viewAccentColor)

            subtitle.applyFont(capsSummaryFont)
        } else if (summaryFont != 0) {
            subtitle.applyFont(summaryFont)
        } else if (this.fontDefault != 0) {
            subtitle.applyFont(this.fontDefault)
        }

        // The extra 4 dp is added to the current top padding rather than replacing it, so each
        // call on the same view adds another 4 dp.
        if (summaryFont != 0 || capsSummaryFont != 0)
            subtitle.setPaddingTop(app.display.ResourceHelper.dpToPxInt(4) + subtitle.paddingTop)
    }

    /**
     * Prints the full stack trace, including causes, into an in-memory writer. If printing itself
     * fails, a short message naming that failure is returned instead.
     */
    fun Throwable.getStackTraceString(): String {
        try {
            val writer = StringWriter()
            val pw = PrintWriter(writer)
            printStackTrace(pw)
            pw.flush()
            return writer.toString()
        } catch (e: Throwable) {
            return "Unable to get stack trace: ${e.getMessageOrClassName()}"
        }
    }

    /**
     * Any failure reading the connectivity service is logged and treated as no active network.
     */
    val Context.activeNetworkInfo: NetworkInfo?
        get() = try {
            connectivityManager.activeNetworkInfo
        } catch (e: Throwable) {
            logError(e)
            null
        }

    /**
     * Capabilities are read only on API 23 and later; older devices, no active network, or a
     * failure all give null.
     */
    val Context.networkCapabilities: NetworkCapabilities?
        get() = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) } else null
        } catch (e: Throwable) {
            logError(e)
            null
        }

    /**
     * Builds a one-line summary such as "MOBILE LTE, 20000 kbps download, 5000 kbps upload
     * (online)". A missing type or subtype prints as "null". Because this calls isSlowConnection,
     * a slow link also logs an error each time the summary is built.
     */
    fun Context.describeNetwork(): String {
        val type = try { activeNetworkInfo?.typeName } catch (e: Throwable) { null }
        val subtype = try { activeNetworkInfo?.subtypeName } catch (e: Throwable) { null }
        val bandwidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkCapabilities?.let { nc ->
                "${nc.linkDownstreamBandwidthKbps} kbps download, ${nc.linkUpstreamBandwidthKbps} kbps upload"
            }
        } else {
            null
        }

        val online = if (isOnline()) "(online)" else "(offline)"
        val slow = if (isSlowConnection()) "(SLOW!)" else ""
        return "$type $subtype${bandwidth?.let { ", $it" }.orEmpty()} $slow$online"
    }

    /**
     * The active network must first be connected. On API 23 and later it must also be validated,
     * not metered, not roaming from API 28, and carried over Wi-Fi, Ethernet or VPN. Older devices
     * instead require a non-metered, available network of one of the listed types.
     */
    fun Context?.isUnmeteredConnection(): Boolean {
        val ani = this?.activeNetworkInfo
        if (this == null || ani?.isConnected != true) return false

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkCapabilities?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) &&
                (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || it.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            } ?: false
        } else {
            @Suppress("DEPRECATION")
            if (connectivityManager.isActiveNetworkMetered) false else activeNetworkInfo?.let { info ->
                info.isAvailable && listOf(
                    ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_ETHERNET,
                    ConnectivityManager.TYPE_WIMAX,
                    16 /*ConnectivityManager.TYPE_PROXY*/,
                    ConnectivityManager.TYPE_VPN
                ).contains(info.type)
            } == true
        }
    }

    @JvmStatic
    fun Context?.isOnline(): Boolean {
        val ani = this?.activeNetworkInfo
        // Connected alone is not enough on API 23 and later: the network must also be validated.
        // Older devices accept any available network.
        if (this == null || ani?.isConnected != true) return false

        val s = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } else {
            @Suppress("DEPRECATION")
            activeNetworkInfo?.isAvailable == true
        }
        return s
    }

    /**
     * Pass upload true to test upstream rather than downstream bandwidth.
     */
    fun Context?.isSlowConnection(upload: Boolean = false): Boolean {
        if (this == null) return false
        val ni = activeNetworkInfo
        var v = 0
        var slow: Boolean

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A reported bandwidth from 1 to 1023 kbps counts as slow; for example, 800 kbps gives
            // true. A value of 0 is treated as unknown, so takeIf drops it and this step yields
            // false.
            slow = (networkCapabilities?.also {
                v = if (upload) it.linkUpstreamBandwidthKbps else it.linkDownstreamBandwidthKbps
            }?.takeIf { v > 0 }?.let {
                v < 1024
            } == true)
        } else {
            slow = false
        }

        // Independently of bandwidth, a GPRS or EDGE subtype counts as slow, but only on a mobile
        // network type before API 23 or on cellular transport from API 23.
        @Suppress("DEPRECATION")
        slow = slow || ni != null && (ni.subtype == TelephonyManager.NETWORK_TYPE_GPRS ||
                ni.subtype == TelephonyManager.NETWORK_TYPE_EDGE) && if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ni.type == ConnectivityManager.TYPE_MOBILE || ni.type == ConnectivityManager.TYPE_MOBILE_DUN
        } else {
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }

        // A slow result is also reported at error level with the subtype and, when known, the
        // measured kbps.
        if (slow)
            logError(Exception("User has a slow connection, type ${ni!!.subtype}${if (v > 0) ", $v kbps" else ""}"))

        return slow
    }

    /**
     * Each stream is closed in its own try, so a failure on one still lets the other close.
     * Failures are only logged at debug level.
     */
    fun HttpURLConnection.closeConnection() {
        try {
            inputStream?.close()
        } catch (e: Throwable) {
            logDebug(e)
        }

        try {
            errorStream?.close()
        } catch (e: Throwable) {
            logDebug(e)
        }
    }

    /**
     * Reads the whole stream as UTF-8 text, closing it afterwards when [log] is true.
     */
    @Throws(IOException::class)
    fun InputStream.readStream(log: Boolean = true): String {
        // When log is false, the stream is left open and closing it is up to the caller.
        return if (log) {
            use {
                readStreamToString()
            }
        } else {
            readStreamToString()
        }
    }

    @Throws(IOException::class)
    private fun InputStream.readStreamToString(): String {
        val bytes = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var read = read(buffer)
        while (read != -1) {
            bytes.write(buffer, 0, read)
            read = read(buffer)
        }

        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    /** The bytes this Base64 text encodes. */
    @JvmName("decodeBase64Text") fun decodeBase64(text: String): ByteArray = android.util.Base64.decode(text, android.util.Base64.NO_WRAP)

    /**
     * Encodes the UTF-8 bytes with NO_WRAP, so the result has no line breaks.
     */
    fun String.encodeBase64(): String =
        Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    fun String.decodeBase64(): ByteArray =
        Base64.decode(this, Base64.NO_WRAP)

    /**
     * Encrypts with AES, prefixing the random IV, and returns the result as Base64.
     */
    fun String.encrypt(): String {
        // Empty input is returned as is, so it never gains an IV prefix.
        if (isEmpty()) return this

        // Starts as the plain bytes, so if every step below fails the output is just the Base64 of
        // the plain text.
        var result = toByteArray(Charsets.UTF_8)

        try {
            val data = this.toByteArray(Charsets.UTF_8)

            // A fresh 16-byte random IV per call means the same text encrypts to different output
            // each time. decrypt reads the IV back from the first 16 bytes.
            val iv = ByteArray(16)
            SecureRandom().nextBytes(iv)
            var encrypted: ByteArray? = null

            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                // The key is derived from the app name, padded or cut to 16 characters
                var cipherKey = (appName ?: "").encodeBase64()
                // Drops the last three Base64 characters, then keeps the last 16 or left-pads with
                // X. For example, 24 characters become 21 and then keep the final 16, while 8
                // characters become 5 and gain 11 leading X characters. decrypt must repeat
                // exactly these steps.
                cipherKey = cipherKey.substring(0, cipherKey.length - 3)

                if (cipherKey.length > 16) cipherKey = cipherKey.substring(cipherKey.length - 16)
                else while (cipherKey.length < 16) cipherKey = "X$cipherKey"

                val secretKeySpec = SecretKeySpec(cipherKey.toByteArray(Charsets.UTF_8), "AES")
                val ivParameterSpec = IvParameterSpec(iv)

                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
                encrypted = cipher.doFinal(data)
                // The output layout is the 16 IV bytes followed by the ciphertext.
                result = iv + encrypted
            } catch (e: Throwable) {
                logError(e)
            }

            // Fall back to the IV followed by the Base64 of the plain text
            if (encrypted == null) {
                try {
                    result = iv + this.encodeBase64().toByteArray(Charsets.UTF_8)
                } catch (e: Throwable) {
                    logError(e)
                }
            }
        } catch (e: Throwable) {
            logError(e)
        }

        // If even the final encoding fails, the caller gets the plain input back unchanged.
        return try {
            Base64.encodeToString(result, Base64.NO_WRAP)
        } catch (e: Throwable) {
            logError(e)
            this
        }
    }

    /**
     * Reverses [encrypt], returning the input itself when it can't be decoded.
     */
    fun String.decrypt(): String {
        // Empty text is returned unchanged, matching encrypt's handling of empty input.
        if (isEmpty()) return this

        val data = toByteArray(Charsets.UTF_8)
        var result = data

        try {
            // Input that is not valid Base64, or that decodes to fewer than 16 bytes, throws here
            // or in copyOfRange. The outer catch then returns the original text.
            val input = decodeBase64()
            val iv = input.copyOfRange(0, 16)
            var error: Throwable? = null

            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                // The key must be derived exactly as in encrypt, or cipher.doFinal fails and the
                // fallback below is tried.
                var cipherKey = (appName ?: "").encodeBase64()
                cipherKey = cipherKey.substring(0, cipherKey.length - 3)

                if (cipherKey.length > 16) cipherKey = cipherKey.substring(cipherKey.length - 16)
                else while (cipherKey.length < 16) cipherKey = "X$cipherKey"

                val secretKeySpec = SecretKeySpec(cipherKey.toByteArray(Charsets.UTF_8), "AES")
                val ivParameterSpec = IvParameterSpec(iv)

                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
                result = cipher.doFinal(input.copyOfRange(16, input.size))
            } catch (e: Throwable) {
                logError(e)
                result = data
                error = e
            }

            // The fallback of encrypt stores the Base64 of the plain text after the IV
            if (error != null) {
                try {
                    result = String(input.copyOfRange(16, input.size), Charsets.UTF_8).decodeBase64()
                } catch (e: Throwable) {
                    logError(e)
                }
            }
        } catch (e: Throwable) {
            logError(e)
            result = data
        }

        // On any failure path the result is the input's own bytes, so callers get the input back
        // rather than an exception.
        return String(result, Charsets.UTF_8)
    }

    @JvmStatic
    fun Context.copyToClipboard(text: String, @StringRes message: Int, @StringRes errorMessage: Int): Boolean =
        copyToClipboard(text, null, message, errorMessage)

    /**
     * Resolves the label from a string resource before copying.
     */
    fun Context.copyToClipboard(text: String, @StringRes label: Int, @StringRes message: Int, @StringRes errorMessage: Int): Boolean =
        copyToClipboard(text, getResourceString(label), message, errorMessage)

    /**
     * Shows the success toast and returns true after setting the primary clip. Any failure shows
     * the error toast and returns false.
     */
    fun Context.copyToClipboard(text: String, label: String?, @StringRes message: Int, @StringRes errorMessage: Int): Boolean {
        return try {
            val clipboard = clipboardManager
            val clip = ClipData.newPlainText(label, text)
            clipboard.setPrimaryClip(clip)

            iToast(message)

            true
        } catch (e: Throwable) {
            logError(e)
            iToast(errorMessage)
            false
        }
    }

    @JvmStatic
    fun Context.getClipboardText(pattern: Pattern, @StringRes errorMessage: Int): String? {
        try {
            val clipboard = clipboardManager
            if (clipboard.hasPrimaryClip()) {
                val clip = clipboard.primaryClip
                if (clip != null) {
                    (0 until clip.itemCount).map {
                        clip.getItemAt(it).text
                    }.firstOrNull {
                        it != null && pattern.matcher(it).matches()
                    }?.let { return it.toString() }
                }
            }
        } catch (e: Throwable) {
            logError(e)
        }

        if (errorMessage != 0)
            iToast(errorMessage)
        return null
    }

    /**
     * A null url does nothing. Without a chooserTitle, the exclusion list is ignored and a plain
     * view intent is started.
     */
    fun Context.openUrlExcludingApps(url: String?, @StringRes errorMessage: Int = com.dorderio.invitations.R.string.unsupported_operation, @StringRes chooserTitle: Int? = null, vararg excludePackageNames: String) {
        if (url != null) {
            var failed = false

            try {
                var intent = Intent(Intent.ACTION_VIEW, url.toUri())
                @Suppress("DEPRECATION")
                val intents = if (chooserTitle == null) null else packageManager.queryIntentActivities(intent, 0).mapNotNull { resInfo ->
                    if (resInfo.activityInfo.packageName in excludePackageNames) null else {
                        Intent(Intent.ACTION_VIEW, url.toUri()).setPackage(resInfo.activityInfo.packageName)
                    }
                }
                intents?.let {
                    // One remaining app gets its intent directly. Several remaining apps produce a
                    // chooser with the first as its main intent and the rest as initial intents.
                    // If none remain, the generic intent is kept.
                    if (it.size == 1) {
                        intent = it.single()
                    } else if (it.isNotEmpty()) {
                        // chooserTitle is non-null here, because intents is built only when
                        // chooserTitle is set.
                        intent = Intent.createChooser(it.first(), getResourceString(chooserTitle!!)).
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, it.drop(1).toTypedArray())
                    }
                }
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (this !is Activity)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Throwable) {
                // Only a missing handler is turned into the error toast; any other failure is
                // rethrown to the caller.
                if (e !is ActivityNotFoundException) throw e
                logError(e)
                failed = true
            }

            if (failed) {
                iToast(errorMessage)
            }
        }
    }

    fun String.isHttpUrl(): Boolean = startsWith("http", ignoreCase = true)

    fun String.fromHtml(imageGetter: Html.ImageGetter? = null, tagHandler: Html.TagHandler? = null): Spanned =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            @Suppress("DEPRECATION")
            Html.fromHtml(this, imageGetter, tagHandler)
        } else {
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler)
        }

    @JvmStatic
    fun String.md5(): String? {
        return try {
            val sb = StringBuilder()
            for (b in MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8)))
                // Or-ing in 0x100 forces three hex digits, and the substring keeps the last two.
                // For example, byte 5 gives "105" and becomes "05", and byte -1 gives "1ff" and
                // becomes "ff".
                sb.append(Integer.toHexString(b.toInt() and 0xFF or 0x100).substring(1, 3))
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            logError(e)
            // Null is returned only when the MD5 algorithm is unavailable.
            null
        }
    }

    /**
     * Produces a file-scheme Uri for the file's path.
     */
    fun File.toUri(): Uri = Uri.fromFile(this)

    /**
     * Parsing does not validate the text; malformed input still yields a Uri.
     */
    fun String.toUri(): Uri = Uri.parse(this)

    // Plain and static forms, for Java callers and for Kotlin calls written as AppLogger.x(...)

    @JvmField
    val instance: AppLogger = this

    /**
     * These aliases map onto the methods above. log and logMessage use info level, v uses verbose,
     * and logException and handleThrowable use error level.
     */
    @JvmStatic fun log(priority: Int, e: Throwable?) = logThrowable(priority, e)
    @JvmStatic fun log(message: String) = logInfo(message)
    @JvmStatic fun v(message: String) = logVerbose(message)
    @JvmStatic fun appInfo(message: String) = logInfo(message)
    @JvmStatic fun logMessage(message: String) = logInfo(message)
    @JvmStatic fun logException(e: Throwable?) = logThrowable(Log.ERROR, e)
    @JvmStatic fun logException(priority: Int, e: Throwable?) = logThrowable(priority, e)
    @JvmStatic fun logException(message: String, e: Throwable?) = logMessageWithThrowable(Log.ERROR, message, e)
    @JvmStatic fun handleThrowable(e: Throwable?) = logThrowable(Log.ERROR, e)
    /**
     * Prefers the localized message, then the plain message, then the class name.
     */
    @JvmStatic fun localizedMessage(e: Throwable) = e.localizedMessage ?: e.getMessageOrClassName()
    @JvmStatic fun stackTraceString(e: Throwable) = e.getStackTraceString()
    @JvmName("getStackTraceStringOf") fun getStackTraceString(e: Throwable) = e.getStackTraceString()

    /** Logs an analytics event without parameters. */
    @JvmStatic fun logEvent(name: String) = app.callbacks2.Analytics.logSimpleEvent(name, true, true)
    /**
     * Parameter values are converted with toString before they are sent, so a null value arrives
     * as the text "null".
     */
    @JvmStatic fun logEventWithParams(name: String, params: Map<String, Any?>) =
        app.callbacks2.Analytics.logEvent(name, params.mapValues { it.value.toString() }, true, true)

    /**
     * This only checks that the active network is connected. Unlike isOnline, it does not require
     * a validated network.
     */
    @JvmStatic fun isConnected(context: Context?) = context?.activeNetworkInfo?.isConnected == true
    @JvmName("isOnlineOf") fun isOnline(context: Context?) = context.isOnline()

    @JvmStatic fun parseUri(text: String): Uri = Uri.parse(text)
    @JvmStatic @JvmName("toUriOfFile") fun toUri(file: File) = file.toUri()
    @JvmStatic @JvmName("toUriOfText") fun toUri(text: String) = text.toUri()
    @JvmStatic fun isUrl(text: String) = text.isHttpUrl()
    /**
     * Same test as isUrl: a case-insensitive "http" prefix.
     */
    @JvmStatic fun startsWithHttp(text: String) = text.isHttpUrl()
    @JvmStatic fun stripHttpScheme(text: String) = text.strippedHttpScheme()
    @JvmStatic @JvmOverloads
    fun fromHtmlCompat(text: String, imageGetter: Html.ImageGetter? = null, tagHandler: Html.TagHandler? = null) = text.fromHtml(imageGetter, tagHandler)
    @JvmName("fromHtmlOf") fun fromHtml(text: String, imageGetter: Html.ImageGetter? = null) = text.fromHtml(imageGetter)
    @JvmName("decryptOf") fun decrypt(text: String) = text.decrypt()
    @JvmName("readStreamOf") fun readStream(input: InputStream) = input.readStream()
    @JvmName("closeConnectionOf") fun closeConnection(connection: HttpURLConnection) = connection.closeConnection()

    @JvmName("setImageTintOf") fun setImageTint(view: ImageView, @ColorInt color: Int) = view.setImageTint(color)
    @JvmName("tintOf") fun tint(view: ImageView, @ColorInt color: Int) = view.setImageTint(color)
    @JvmName("tintDrawableOf") fun tintDrawable(drawable: Drawable?, @ColorInt tint: Int) = drawable.tintDrawable(tint)
    @JvmName("applyFontOf") fun applyFont(textView: TextView, @FontRes id: Int) = textView.applyFont(id)
    /**
     * Uses the default transparent background, which setupWebView turns into an almost transparent
     * color.
     */
    @JvmName("configureWebViewOf") fun configureWebView(webView: WebView) = webView.setupWebView()

    @JvmStatic fun copyToClipboardWithLabelRes(context: Context, text: String, @StringRes label: Int, @StringRes message: Int, @StringRes errorMessage: Int) =
        context.copyToClipboard(text, label, message, errorMessage)

    /**
     * Uses the default error message and no chooser title, so no apps are excluded and a plain
     * view intent is started.
     */
    @JvmStatic fun openUrl(context: Context, url: String?) = context.openUrlExcludingApps(url)
}
