/*
 * When a typeface load finishes, hides the progress bar and applies the typeface, which may be
 * null, if the holder still shows the captured position.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Typeface
import android.view.View
import kotlin.jvm.internal.Lambda

internal class ViewHolderTypefaceLoaded(private val holder: Layers.ViewHolder, private val position: Int) : Lambda<Unit>(1), (Typeface?) -> Unit {
    override fun invoke(typeface: Typeface?) {
        if (holder.adapterPosition == position) {
            holder.progressBar.visibility = View.GONE
            holder.textField.typeface = typeface
        }
    }
}
