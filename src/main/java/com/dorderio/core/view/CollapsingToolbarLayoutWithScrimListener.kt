package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.appbar.CollapsingToolbarLayout

/** A collapsing toolbar that tells a listener when its scrims are shown or hidden. */
open class CollapsingToolbarLayoutWithScrimListener : CollapsingToolbarLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var scrimListener: ((Boolean) -> Unit)? = null

    private var scrimsShown: Boolean? = null

    fun setScrimListener(listener: ((Boolean) -> Unit)?) {
        scrimListener = listener
    }

    override fun setScrimsShown(shown: Boolean, animate: Boolean) {
        super.setScrimsShown(shown, animate)
        if (scrimsShown != shown) {
            scrimsShown = shown
            scrimListener?.invoke(shown)
        }
    }
}
