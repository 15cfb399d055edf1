package com.dorderio.core.fragment

import android.graphics.drawable.Drawable

/**
 * An entry of an option list (OptionsDialogFragment, StaticListFragment): its icon, as a drawable or
 * a resource, its title, as text or a resource, and what accessibility services read for it.
 */
interface OptionItem {
    val icon: Drawable?
        get() = null

    val iconId: Int?
        get() = null

    /** The icon of the app an option opens, for options that stand for an app. */
    val appResId: Int?
        get() = null

    val title: String?
        get() = null

    val titleId: Int?
        get() = null

    val contentDescription: String?
        get() = null
}
