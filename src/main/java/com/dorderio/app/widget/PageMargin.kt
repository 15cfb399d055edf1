package com.dorderio.app.widget

import androidx.viewpager.widget.ViewPager

/** Keeps [margin] between the pages of [pager]. */
fun applyPageMargin(pager: ViewPager, margin: Int) {
    pager.pageMargin = margin
}
