/*
 * Handles the result of a brand kit font change for one row. A null result means failure: the
 * switch is put back to unchecked with the holder's binding flag raised first. A font shows a done
 * toast, and loading is cleared either way.
 */
package com.dorderio.app.activity

import android.widget.CompoundButton
import com.dorderio.app.model.BrandKitFont
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R

internal class FontRemoveCallback(
    private val activity: GoogleFontsActivity,
    private val holder: GoogleFontsActivity.ViewHolder,
    private val button: CompoundButton
) : (BrandKitFont?) -> Unit {
    override fun invoke(x: BrandKitFont?) {
        if (x == null) {
            holder.binding = true
            button.isChecked = false
        } else
            iToastRes(activity, R.string.done)

        activity.clearLoading()
    }
}
