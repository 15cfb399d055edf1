package com.dorderio.core.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

object ViewHelper {
    /** Replaces the list's item decorations with one that leaves [px] around each item. */
    @JvmStatic fun setItemSpacing(recyclerView: RecyclerView, px: Int) {
        while (recyclerView.itemDecorationCount > 0)
            recyclerView.removeItemDecorationAt(0)
        if (px > 0)
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) =
                    outRect.set(px, px, px, px)
            })
    }
}
