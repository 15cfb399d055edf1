package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

/** View, email and comparison helpers of the Java classes. */
object BillingUtils {
    @JvmStatic
    fun applyTopInset(view: View, inset: Int) = view.setPadding(view.paddingLeft, inset, view.paddingRight, view.paddingBottom)

    @JvmStatic
    fun applyBottomInset(view: View, inset: Int) = setBottomPadding(view, inset)

    @JvmStatic
    fun setBottomPadding(view: View, padding: Int) = view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding)

    /** Leaves [padding] under the last item of a list that scrolls under its padding. */
    @JvmStatic
    fun setListStyle(list: RecyclerView, padding: Int) {
        setBottomPadding(list, padding)
        list.clipToPadding = false
    }

    @JvmStatic
    fun applyBackgroundColor(view: View, @ColorRes color: Int) = view.setBackgroundColor(ContextCompat.getColor(view.context, color))

    @JvmStatic
    fun setBackgroundColorRes(view: View, @ColorRes color: Int) = applyBackgroundColor(view, color)

    @JvmStatic
    fun setTextColorRes(view: TextView, @ColorRes color: Int) = view.setTextColor(ContextCompat.getColor(view.context, color))

    /** Gives [view] the text appearance [style]. */
    @JvmStatic
    fun setTextStyle(view: TextView, style: Int) = TextViewCompat.setTextAppearance(view, style)

    @JvmStatic
    fun <T> requireNonNull(value: T?, name: String): T = value ?: throw NullPointerException("$name must not be null")

    @JvmStatic
    fun compareLongs(first: Long, second: Long): Int = first.compareTo(second)

    /** The name of the getter of [field], such as "getName" for "name". */
    @JvmStatic
    fun getterName(field: String): String = "get" + field.replaceFirstChar { it.uppercaseChar() }

    /** Opens the email app with a message to [to]. */
    @JvmStatic
    fun sendEmail(context: Context, to: String, subject: String, body: String) =
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
                .apply { if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
}
