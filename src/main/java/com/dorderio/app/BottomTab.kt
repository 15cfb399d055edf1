package com.dorderio.app

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isMainFlavor
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPdfOrMicroAppFlavor
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.showsProjectsTab
import com.dorderio.app.utilities.MicroApp
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R

/**
 * The tabs of the home screen's bottom navigation. Each shares its name with the [DrawerItem] it
 * shows, and the declaration order is the order of the tabs. A drawer item shown as a screen has one,
 * which is not shown as a tab when it isn't available.
 */
enum class BottomTab(val iconRes: Int) {
    PDFS(R.drawable.ic_picture_as_pdf_24dp),
    VIDEOS(R.drawable.ic_video_library_24dp),
    PROJECTS(R.drawable.ic_collections_24dp),
    CREATE(R.drawable.ic_add_24dp),
    IMPORT_PDF(R.drawable.ic_file_upload_24dp),
    CONVERT(R.drawable.ic_call_merge_24dp),
    IMAGES(R.drawable.ic_photo_library_24dp),
    SCHEDULE(R.drawable.ic_access_time_24dp),
    BRAND_ASSETS(R.drawable.ic_palette_24dp),
    QUICK_BOOKS(R.drawable.ic_more_vert_24dp),
    MORE(R.drawable.ic_more_vert_24dp);

    val drawerItem: DrawerItem get() = DrawerItem.valueOf(name)

    val colorRes: Int get() = R.color.bottomNavigationBackground

    /** The position among the shown [tabs], -1 when this tab isn't shown. */
    val index: Int get() = tabs.indexOf(this)

    /** Whether this edition of the app shows the tab. */
    fun isAvailable(): Boolean = when (this) {
        PDFS -> isPdfApp()
        VIDEOS -> isVideoFlavor
        PROJECTS -> !isPdfApp() && !isVideoFlavor && showsProjectsTab()
        CREATE, BRAND_ASSETS -> isDorderioFlavor
        IMPORT_PDF, CONVERT -> isPdfFlavor
        IMAGES -> isMainFlavor
        SCHEDULE -> isMainFlavor || microApp == MicroApp.SOMP
        MORE -> isPdfOrMicroAppFlavor || isVideoFlavor
        QUICK_BOOKS -> false
    }

    /** The check a redirect to this tab passes first (push notifications name tabs). */
    val cond: (() -> Boolean)? get() = ::isAvailable

    companion object {
        /** The tabs shown, filled by the home screen in declaration order. */
        val tabs = ArrayList<BottomTab>()

        fun defaultTab(): BottomTab = when {
            isPdfFlavor -> PDFS
            isVideoFlavor -> VIDEOS
            else -> CREATE
        }

        /** Names each tab view after its tab, so the tabs can be told apart. */
        fun updateNavigation(navigation: AHBottomNavigation) {
            tabs.forEachIndexed { position, tab ->
                navigation.getViewAtPosition(position)?.contentDescription = tab.toLowerCaseName()
            }
        }
    }
}
