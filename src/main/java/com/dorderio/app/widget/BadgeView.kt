package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The count of unread notifications on a menu icon; hidden at zero.
 */
class BadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    fun setBadgeCount(count: Int) {
        text = if (count > 99) "99+" else count.toString()
        visibility = if (count > 0) VISIBLE else GONE
    }
}
