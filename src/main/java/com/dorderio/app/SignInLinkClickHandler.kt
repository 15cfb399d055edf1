/*
 * Opens a tapped link in WebContainerActivity, passing the URL under the key "text". Nothing
 * happens when the view has no context.
 */
package com.dorderio.app

import android.widget.TextView
import com.dorderio.app.utilities.openActivity
import com.dorderio.app.activity.WebContainerActivity

class SignInLinkClickHandler(
    private val tv: TextView
) : (url: String) -> Unit {
    override fun invoke(url: String) {
        tv.context?.openActivity(WebContainerActivity::class.java, "text" to url)
    }
}
