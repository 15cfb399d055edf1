package app.reflection

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.core.withArguments

/** Arguments, system services, views and comparisons for the Java classes. */
object JavaHelpers {
    @JvmStatic
    fun <T : Fragment> withArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

    @JvmStatic
    fun <T : Fragment> putArguments(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

    @JvmStatic
    fun <T : Fragment> putArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

    @JvmStatic
    fun <T : Fragment> setArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

    @JvmStatic
    fun <T : Fragment> setArguments(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

    @JvmStatic
    fun getNotificationManager(context: Context): NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @JvmStatic
    fun getDownloadManager(context: Context): DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    @JvmStatic
    fun setText(view: TextView, @StringRes text: Int) = view.setText(text)

    @JvmStatic
    fun setTextColorRes(view: TextView, @ColorRes color: Int) = view.setTextColor(ContextCompat.getColor(view.context, color))

    @JvmStatic
    fun setImageColorRes(view: ImageView, @ColorRes color: Int) = view.setColorFilter(ContextCompat.getColor(view.context, color))

    @JvmStatic
    fun until(from: Int, to: Int): IntRange = from until to

    @JvmStatic
    fun <T : Comparable<*>> compareValues(first: T?, second: T?): Int = kotlin.comparisons.compareValues(first, second)

    @JvmStatic
    fun <T : Comparable<*>> compareNullable(first: T?, second: T?): Int = kotlin.comparisons.compareValues(first, second)
}
