/*
 * Handles a tap on one alignment option: it stores the choice in a shared reference and recolors
 * every option's icon so only the chosen one uses the toolbar accent color. It then asks the
 * activity to align the selection. The reference holders are shared with the code that created
 * this listener, so values written or read here stay in sync with it.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.forEach
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref
import app.display.ResourceHelper
import app.core.AppLogger

class AlignmentClickListener(
    private val selectedAlignment: Ref.ObjectRef<DesignEditorActivity.Alignment?>,
    private val alignment: DesignEditorActivity.Alignment,
    private val llAlignment: ViewGroup,
    private val activity: DesignEditorActivity,
    private val relativeTo: Ref.ObjectRef<DesignEditorActivity.AlignRelativeTo>,
    private val margin: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(v: View) {
        selectedAlignment.element = alignment

        // Highlight the icon of the chosen alignment, dim the others
        llAlignment.forEach { child ->
            AppLogger.tint(
                (child as ViewGroup).getChildAt(0) as ImageView,
                if (child.id == alignment.viewId)
                    ResourceHelper.toolbarAccentColor(activity)
                else
                    ResourceHelper.getColor(activity, R.color.iconInactive)
            )
        }

        // relativeTo and margin are read at click time, not when the listener is built, so changes
        // made to them in the meantime are used.
        activity.alignSelection(alignment, relativeTo.element, margin.element)
    }
}
