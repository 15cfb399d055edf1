package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Toggle group whose buttons keep square corners: the group rounds the outer corners of its first
 * and last button from the corners each button has when it is added, so they are zero by then
 * (set on every measure instead, they lay the group out anew every frame).
 */
class MaterialButtonToggleGroupWithoutCorners @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialButtonToggleGroup(context, attrs) {

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        (child as? MaterialButton)?.let { it.shapeAppearanceModel = it.shapeAppearanceModel.toBuilder().setAllCornerSizes(0f).build() }
        super.addView(child, index, params)
    }
}
