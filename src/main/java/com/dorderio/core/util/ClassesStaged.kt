package com.dorderio.core.util

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.core.logDebug
import app.core.logThrowable
import app.core.withArguments
import app.display.ResourceHelper
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import okio.source
import java.io.File
import kotlin.math.roundToInt

/** String and hash building steps, as compiled code spells them. */
object StringBuilders {
    @JvmStatic fun create(start: String): StringBuilder = StringBuilder(start)
    @JvmStatic fun newBuilder(start: String): StringBuilder = StringBuilder(start)
    @JvmStatic fun builderOf(start: String): StringBuilder = StringBuilder(start)
    @JvmStatic fun of(start: String): StringBuilder = StringBuilder(start)
    @JvmStatic fun v(start: Char): StringBuilder = StringBuilder().append(start)
    @JvmStatic fun w(start: String?, next: Char): StringBuilder = StringBuilder().append(start).append(next)
    @JvmStatic fun p(start: String, value: Any?) = start + value
    @JvmStatic fun concat(start: String, value: Any?) = start + value
    @JvmStatic fun concat(builder: StringBuilder, value: Any?, end: String): String = builder.append(value).append(end).toString()
    @JvmStatic fun t(builder: StringBuilder, value: Any?, end: Char): String = builder.append(value).append(end).toString()
    @JvmStatic fun finishFloat(builder: StringBuilder, value: Float, end: Char): String = builder.append(value).append(end).toString()
    @JvmStatic fun finishBoolean(builder: StringBuilder, value: Boolean, end: Char): String = builder.append(value).append(end).toString()

    /** Ends the text and logs it. */
    @JvmStatic fun E(builder: StringBuilder, end: String?): String = builder.append(end).toString().also { logDebug(it) }

    /** One step of a hash: adds the float's bits and multiplies. */
    @JvmStatic fun a(value: Float, hash: Int, multiplier: Int) = (java.lang.Float.floatToIntBits(value) + hash) * multiplier

    /** One step of a hash: adds the text's hash, 0 for null, and multiplies. */
    @JvmStatic fun f(value: String?, hash: Int, multiplier: Int) = ((value?.hashCode() ?: 0) + hash) * multiplier
}

/** Maps and texts for analytics and preferences. */
object StringFormatter {
    @JvmStatic fun entry(key: String, value: Any?): Map<String, Any?> = mapOf(key to value)
    @JvmStatic fun singletonMap(key: String, value: Any?): Map<String, Any?> = mapOf(key to value)
    @JvmStatic fun mapOf(key: String, value: Any?): Map<String, Any?> = kotlin.collections.mapOf(key to value)
    @JvmStatic fun paramsOf(key: String, value: Any?): Map<String, Any?> = kotlin.collections.mapOf(key to value)
    @JvmStatic fun format(id: Int, vararg formatArgs: Any?) = ResourceHelper.getString(id, *formatArgs)

    /** True when the preferences hold a value under [prefix] followed by [key]. */
    @JvmStatic fun containsPref(prefix: String, key: String?, prefs: SharedPreferences) = prefs.contains(prefix + key)
}

/** Helpers the Java classes call as Extensions.x. */
object Extensions {
    @JvmStatic fun <T : Comparable<*>> compareValues(a: T?, b: T?) = kotlin.comparisons.compareValues(a, b)
    @JvmStatic fun lastIndex(list: List<*>) = list.lastIndex

    @JvmStatic fun setError(view: View?, message: Int) {
        val text = ResourceHelper.getString(message)
        when (view) {
            is TextInputLayout -> view.error = text
            is TextView -> view.error = text
        }
    }

    @JvmStatic fun clearError(view: View?) {
        when (view) {
            is TextInputLayout -> view.error = null
            is TextView -> view.error = null
        }
    }

    @JvmStatic fun <T : Fragment> withArgs(fragment: T, pairs: Array<out Pair<String, Any?>>): T = fragment.withArguments(*pairs)
}

object FileOps {
    @JvmStatic fun getExtension(file: File) = file.extension
    @JvmStatic fun deleteRecursively(file: File) = file.deleteRecursively()
    @JvmStatic fun deleteFiles(files: Collection<File?>) = files.forEach { it?.deleteRecursively() }
}

object ColorHelpers {
    /** The color with its alpha byte replaced by [alpha]. */
    @JvmStatic fun withAlpha(color: Int, alpha: Int) = ColorUtils.setAlphaComponent(color, alpha)
}

object CommonUtils {
    @JvmStatic fun applyPadding(view: View, px: Int) = view.setPadding(px, px, px, px)
    @JvmStatic fun roundToInt(value: Double) = value.roundToInt()
}

object ViewHelper {
    /** Replaces the list's item decorations with one that leaves [px] around each item. */
    @JvmStatic fun setItemSpacing(recyclerView: RecyclerView, px: Int) {
        while (recyclerView.itemDecorationCount > 0)
            recyclerView.removeItemDecorationAt(0)
        if (px > 0)
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) =
                    outRect.set(px, px, px, px)
            })
    }
}

object ViewBackgrounds {
    @JvmStatic fun applyBackground(view: View, drawableId: Int) = view.setBackgroundResource(drawableId)
}

object LayoutHelpers {
    @JvmStatic fun setBottomSpace(view: View, px: Int) = view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, px)
}

object Notifications {
    @JvmStatic fun notificationManager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

object Timing {
    /** Milliseconds from the time stored under [key] in the default preferences to [now]. */
    @JvmStatic fun timeSince(key: String, now: Long) = now - PreferenceManager.getDefaultSharedPreferences(appContext).getLong(key, 0L)
}

/** Helpers a few Kotlin classes call as Helpers.x. */
object Helpers {
    fun log(priority: Int, t: Throwable?) = logThrowable(priority, t)
    fun logDebug(message: String) = app.core.logDebug(message)
    fun isUrl(path: String) = path.startsWith("http://", true) || path.startsWith("https://", true)
    fun toUri(path: String): Uri = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(File(path))
}

/** A named sentinel value. */
open class Marker(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField
        val INSTANCE = Marker("INSTANCE")
    }
}

/** A resource a screen shows; [isLocal] tells whether it ships with the app. */
open class Resource(val isLocal: Boolean)

/** What the user did with a tap target (a feature highlight). */
enum class TapTargetAction {
    CLICK,
    OUTER_CIRCLE_CLICK,
    CANCEL,
    DISMISS
}

/** Marks a class that holds decoded data. */
interface DataHolder

/** The views of a hierarchy, the root first and then its descendants, depth first. */
class ViewHierarchySequence(private val root: View) : Sequence<View> {
    override fun iterator(): Iterator<View> = sequence {
        val stack = ArrayDeque<View>()
        stack.addLast(root)
        while (stack.isNotEmpty()) {
            val view = stack.removeLast()
            yield(view)
            if (view is ViewGroup)
                for (i in view.childCount - 1 downTo 0)
                    stack.addLast(view.getChildAt(i))
        }
    }.iterator()
}

/**
 * Lets Picasso load plain file paths, which have no scheme, and data: URIs holding a base64
 * image.
 */
class ImageRequestHandler : RequestHandler() {
    override fun canHandleRequest(data: Request): Boolean {
        val uri = data.uri ?: return false
        return uri.scheme == null || uri.scheme == "data"
    }

    override fun load(request: Request, networkPolicy: Int): Result? {
        val uri = request.uri
        return if (uri.scheme == "data") {
            val encoded = uri.toString().substringAfter("base64,", "")
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { Result(it, Picasso.LoadedFrom.MEMORY) }
        } else
            Result(File(uri.path ?: uri.toString()).source(), Picasso.LoadedFrom.DISK)
    }
}
