package com.dorderio.core.util

import android.view.View

object LayoutHelpers {
    @JvmStatic fun setBottomSpace(view: View, px: Int) = view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, px)
}
