package com.dorderio.app.fragments.library

import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.drawerlayout.widget.DrawerLayout
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.Config
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.invitations.R
import com.facebook.appevents.codeless.CodelessManager
import com.facebook.appevents.codeless.ViewIndexingTrigger
import com.facebook.internal.FetchedAppSettings
import com.facebook.share.internal.OpenGraphJSONUtility
import com.facebook.share.internal.ShareInternalUtility
import com.facebook.share.model.SharePhoto
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender
import com.stripe.android.view.PaymentMethodsAdapter
import com.dorderio.core.util.setPaddingTop
import app.util.copyToClipboardWithLabelRes
import app.core.log
import app.core.stackTrace
import app.model.BrandKitColor
import org.json.JSONObject
import app.display.ResourceHelper
import java.util.UUID

/**
 * Each interface method reads first and second as different types, so a given instance works only
 * for the callback whose pairing it was built with. Any other call fails the cast with a
 * ClassCastException.
 */
class DrawerInsetsAndMenuListener(val first: Any, val second: Any) : PopupMenu.OnMenuItemClickListener, OnApplyWindowInsetsListener, ViewIndexingTrigger.OnShakeListener, OpenGraphJSONUtility.PhotoJSONProcessor, SynchronizationGuard.CriticalSection<Any?>, TransportScheduleCallback, AccessibilityViewCommand {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val this_ = first as BrandKitColors
        val item = second as BrandKitColor
        when (menuItem.itemId) {
            R.id.copy -> this_.activity?.copyToClipboardWithLabelRes(item.hex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error)
            R.id.delete -> this_.deleteItem(item)
            R.id.edit -> {
                this_.editingColor = item
                // The palette is cleared and editingColor is set before the picker opens, so the
                // picker starts from this one color with no palette selected.
                this_.currentPalette = null
                this_.startColorPicker(item.rgb)
            }
            R.id.edit_name -> this_.activity?.showEditTextDialog(item.hex, ResourceHelper.getString(R.string.name), null, item.name, InputType.TYPE_TEXT_FLAG_CAP_WORDS, null, BrandKitColorsOnItemClick11(this_, item))
        }

        // Returns true for every id, including unmatched ones, so the click is always consumed.
        return true
    }

    /**
     * first must be an Uploader and second a TransportContext.
     */
    override fun execute(): Any? = Uploader.d(first as Uploader, second as TransportContext)

    /*TransportScheduleCallback*/
    override fun onSchedule(e: Exception) {
        // first must be a TaskCompletionSource and second a CrashlyticsReportWithSessionId. The
        // scheduling exception is passed through as-is.
        DataTransportCrashlyticsReportSender.b(first as TaskCompletionSource<Void>, second as CrashlyticsReportWithSessionId, e)
    }

    override fun onShake() {
        CodelessManager.b(first as FetchedAppSettings, second as String)
    }

    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?) = PaymentMethodsAdapter.c(first as PaymentMethodsAdapter, second as PaymentMethodsAdapter.ViewHolder.PaymentMethodViewHolder, view, arguments)

    override fun toJSONObject(photo: SharePhoto): JSONObject = ShareInternalUtility.a(first as UUID, second as ArrayList<*>, photo)

    /**
     * first is an optional extra top padding for the drawer header, and second is the owning
     * DrawerActivity.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val paddingTop = first as Int?
        val this_ = second as DrawerActivity

        // This listener must only be set on a DrawerLayout, or this cast throws.
        v as DrawerLayout

        // Children are drawn under the status bar only when there is a top inset.
        v.setChildInsets(insets.toWindowInsets(), insets.systemWindowInsetTop > 0)

        // Only NoSuchFieldError is logged and ignored. Every other Throwable is rethrown, so
        // insets are still applied when that error occurs.
        try {
            this_.navigationView().menu.findItem(R.id.padding)?.isVisible = insets.systemWindowInsetBottom > 0
        } catch (t: Throwable) {
            if (t is NoSuchFieldError) {
                log(3, stackTrace(t))
            } else {
                throw t
            }
        }

        // When the extra padding is null, the header is left alone. Otherwise its first child is
        // padded by the top inset plus the extra padding, for example 24 + 16 = 40.
        paddingTop?.let { top ->
            (this_.drawerHeader().findViewById<View>(R.id.vgDrawerHeaderBackground) as? ViewGroup)?.getChildAt(0)?.let { setPaddingTop(it, insets.systemWindowInsetTop + top) }
        }

        this_.applyInsets(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)

        Config

        // The insets are returned unchanged, not consumed.
        return insets
    }
}
