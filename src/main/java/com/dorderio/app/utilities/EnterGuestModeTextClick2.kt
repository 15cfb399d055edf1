/*
 * Same as the first click handler: opens WebContainerActivity with the URL as "text", and skips
 * this when there is no context.
 */
package com.dorderio.app.utilities

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import org.jetbrains.anko.startActivity

class EnterGuestModeTextClick2(private val tv: TextView) : (String) -> Unit {
    override fun invoke(url: String) {
        tv.context?.startActivity<WebContainerActivity>(
            "text" to url
        )
    }
}
