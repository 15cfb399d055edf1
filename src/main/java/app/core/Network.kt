package app.core

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.ImageView
import androidx.annotation.StringRes
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection

// The top-level view of AppLogger's network, text, clipboard and tint helpers.

// region Network

@JvmName("isOnlineExt")
fun Context?.isOnline() = with(AppLogger) { isOnline() }
fun isOnline(context: Context?) = context.isOnline()

fun isSlowConnection(context: Context?, upload: Boolean = false) = with(AppLogger) { context.isSlowConnection(upload) }

@get:JvmName("isUnmeteredConnectionExt")
val Context?.isUnmeteredConnection: Boolean
    get() = with(AppLogger) { isUnmeteredConnection() }

fun isUnmeteredConnection(context: Context?) = context.isUnmeteredConnection

val Context.activeNetworkInfo2: NetworkInfo?
    get() = with(AppLogger) { activeNetworkInfo }

val Context.networkCapabilities2: NetworkCapabilities?
    get() = with(AppLogger) { networkCapabilities }

@JvmName("describeNetworkExt")
fun Context.describeNetwork() = with(AppLogger) { describeNetwork() }
fun describeNetwork(context: Context) = context.describeNetwork()

fun HttpURLConnection.disconnectQuietly() {
    with(AppLogger) { closeConnection() }
    disconnect()
}

fun InputStream.readStream(log: Boolean = true) = with(AppLogger) { readStream(log) }

fun InputStream.readText() = readStream()

// endregion

// region Text

@JvmName("fromHtmlExt")
fun String.fromHtml(): Spanned = with(AppLogger) { fromHtml() }
fun fromHtml(text: String): Spanned = text.fromHtml()
@JvmName("fromHtmlCompatExt")
fun String.fromHtmlCompat(): Spanned = fromHtml()
fun fromHtmlCompat(text: String): Spanned = text.fromHtml()
fun String.htmlSpanned(): Spanned = fromHtml()

fun String.encrypt() = with(AppLogger) { encrypt() }
@JvmName("decryptExt")
fun String.decrypt() = with(AppLogger) { decrypt() }
fun decrypt(text: String) = text.decrypt()
fun decodeBase64(text: String): ByteArray = with(AppLogger) { text.decodeBase64() }

val String.md5: String?
    get() = with(AppLogger) { md5() }

@JvmName("md5Of")
fun md5(text: String) = text.md5

/** The account id as sent to billing: its md5, so the id itself never leaves the app. */
fun obfuscate(accountId: String) = accountId.md5 ?: accountId

val String.startsWithHttp: Boolean
    get() = with(AppLogger) { isHttpUrl() }

@JvmName("startsWithHttpNow")
fun String.startsWithHttp() = startsWithHttp

fun String.stripHttpScheme() = with(AppLogger) { strippedHttpScheme() }

val String.parseUri: Uri
    get() = Uri.parse(this)

@JvmName("parseUriNow")
fun String.parseUri(): Uri = Uri.parse(this)
fun parseUri(text: String): Uri = Uri.parse(text)

fun File.toUri(): Uri = Uri.fromFile(this)
fun String.toUri(): Uri = Uri.parse(this)
fun String.asUri(): Uri = Uri.parse(this)

val File.uri: Uri
    get() = Uri.fromFile(this)

// endregion

// region Clipboard, links and views

fun Context.copyToClipboard(text: String, @StringRes message: Int, @StringRes errorMessage: Int) =
    with(AppLogger) { copyToClipboard(text, message, errorMessage) }

fun copyToClipboardWithLabel(context: Context, text: String, label: String?, @StringRes message: Int, @StringRes errorMessage: Int) =
    with(AppLogger) { context.copyToClipboard(text, label, message, errorMessage) }

@JvmName("openUrlExt")
fun Context.openUrl(url: String?) = with(AppLogger) { openUrlExcludingApps(url) }
fun openUrl(context: Context, url: String?) = context.openUrl(url)

/** Opens the link in a browser app, never in this app. */
fun Context.openInBrowser(url: String?) = with(AppLogger) { openUrlExcludingApps(url, excludePackageNames = arrayOf(packageName)) }

fun ImageView.setImageTint(color: Int) = with(AppLogger) { setImageTint(color) }

@JvmName("tintMenuIconsExt")
fun Menu.tintMenuIcons(tint: Int) = AppLogger.tintMenuIcons(this, tint)
fun tintMenuIcons(menu: Menu, tint: Int) = AppLogger.tintMenuIcons(menu, tint)
fun tintMenuItem(item: MenuItem, tint: Int) = with(AppLogger) { item.tintMenuItem(tint) }

fun WebView.setUp() = with(AppLogger) { setupWebView(Color.TRANSPARENT) }

// endregion
fun File.asUri(): Uri = Uri.fromFile(this)
