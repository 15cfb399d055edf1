package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Toggle group whose buttons keep square corners: the group rounds the outer corners of its first
 * and last button on every measure, and this takes them back to zero.
 */
class MaterialButtonToggleGroupWithoutCorners @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialButtonToggleGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        for (i in 0 until childCount) {
            val button = getChildAt(i) as? MaterialButton ?: continue
            button.shapeAppearanceModel = button.shapeAppearanceModel.toBuilder().setAllCornerSizes(0f).build()
        }
    }
}
