/*
 * Handles the network result of a brand kit font request for one font row. A 204 status counts as
 * success: the font is marked as not added for the activity's brand kit context, removed from the
 * shared font list, the brand kit pages are rebuilt and an update event is posted. Any other
 * status puts the row's switch back to checked and shows an error snackbar.
 */
package com.dorderio.app.activity

import android.widget.CompoundButton
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.setBrandKitPages
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import app.core.AppLogger
import app.display.ResourceHelper
import app.model.FontUploadedEvent
import app.network.NetworkResult

internal class FontAddCallback(
    private val item: FontUploadedEvent,
    private val activity: GoogleFontsActivity,
    private val fonts: MutableList<BrandKitFont>,
    private val font: BrandKitFont,
    private val holder: GoogleFontsActivity.ViewHolder,
    private val button: CompoundButton
) : (NetworkResult<Any>) -> Unit {
    override fun invoke(it: NetworkResult<Any>) {
        // Only 204 is success; every other status, including other 2xx codes, takes the failure
        // branch.
        if (it.status == 204) {
            item.setAddedTo(activity.brandKitContext, false)

            // This removes the font from the caller's list itself, so the caller sees the removal
            // too.
            fonts -= font
            val brandKitContext = activity.brandKitContext
            // The pages are rebuilt from the font families that remain after the removal.
            brandKitContext.setBrandKitPages(brandKitContext.toFontFamilies(fonts))
            Event("cmdBrandKitItemsUpdated", BrandKitAssetType.FONT).post(0L)

            iToastRes(activity, R.string.done)
        } else {
            // The binding flag is raised before the switch is changed in code, as bindItem does.
            holder.binding = true
            button.isChecked = true

            // The message has two lines, and the second depends on whether AppLogger reports the
            // device online.
            activity.showSnackbar(
                    "${ResourceHelper.getString(R.string.could_not_access_your_brand_kit)}\n${ResourceHelper.getString(if (AppLogger.isOnline(activity))
                            R.string.please_try_again_soon
                        else
                            R.string.please_check_your_connection
                    )}",
                    duration = com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE,
                    color = ResourceHelper.getColorResource(activity, R.color.error),
                    actionText = ResourceHelper.getString(android.R.string.ok)
            )
        }

        // Loading is cleared on both branches.
        activity.clearLoading()
    }
}
