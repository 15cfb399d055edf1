package com.dorderio.core.activity

import app.display.NavigationItem

/** Told by DrawerActivity whenever the toolbar is updated for the selected drawer [NavigationItem]. */
fun interface DrawerItemListener {
    fun update(item: NavigationItem)
}
