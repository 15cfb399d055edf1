package com.dorderio.app.fragments.create

import android.view.MenuItem
import android.view.View
import app.callbacks2.AppConfig
import app.core.args
import app.display.ScreenProvider
import app.model.FormatSection
import com.dorderio.app.Screen
import com.dorderio.app.activity.ClickDispatcher
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.fetchFormatsForCurrentCompany
import com.dorderio.app.utilities.fetchStandardSizesIfStale
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isGridsOrCustomFlavor
import com.dorderio.app.utilities.isNonDefaultCompany
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.invitations.R
import org.jetbrains.anko.startActivity

/**
 * The create tab: one page of formats (Screen.FORMATS) per format category, with the category of
 * the last visit preselected. "argShowAll" (the MORE screen) shows the main app's categories to a
 * workspace; "argFormatToOpen" is handed on to the pages. Without formats, a retry fetches them.
 */
class Create : PagerScreenFragment() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    private val showAll: Boolean
        get() = arguments?.getBoolean("argShowAll") == true

    override val screen: ScreenProvider
        get() = if (showAll) Screen.MORE else Screen.CREATE

    override val layoutId: Int
        get() = R.layout.fragment_create

    private val lastCategoryKey: String
        get() = "prefsKeyLastTabFor_${Screen.CREATE}$showAll"

    private val sections = mutableListOf<FormatSection>()

    override fun hasTabs() = true

    override fun loadPages() {
        sections.clear()
        sections += (if (showAll && isNonDefaultCompany()) Cache.getMoreFormats() else Cache.formatSections).filter { section ->
            // An edition with its own formats shows the categories that hold them, as its format pages do
            showAll || !hasMicroApp() || isGridsOrCustomFlavor() || section.key in AppConfig.formatIds!! || section.formats.any { it.key in AppConfig.formatIds!! }
        }
        sections.forEach { addPage(Screen.FORMATS, it.label ?: "") }

        view?.findViewById<View>(R.id.llEmpty)?.visibility = if (sections.isEmpty()) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener(ClickDispatcher(this, 18))
        // Formats nobody fetched yet, as for a guest, are fetched at once
        if (sections.isEmpty() && view != null) refreshFromNetwork(false)

        // The category of the last visit opens unless a page was asked for
        if (arguments?.containsKey("first_page") != true)
            sections.indexOfFirst { it.key == getPrefs().getString(lastCategoryKey, null) }.takeIf { it > 0 }?.let { restoreTabSelection(it) }
    }

    override fun setPageFragment(position: Int, page: ScreenProvider, pageFragment: ScreenFragment) {
        val pageArgs = pageFragment.args
        // The project, flow and restrictions of a page added or changed go on to the formats
        arguments?.let { pageArgs.putAll(it) }
        pageArgs.putString("item", sections[position].key)
        pageArgs.putBoolean("argShowAll", showAll)
        arguments?.getString("argFormatToOpen")?.let { pageArgs.putString("argFormatToOpen", it) }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        sections.getOrNull(position)?.let { getPrefs().edit().putString(lastCategoryKey, it.key).apply() }
    }

    override fun getMenuResId() = R.menu.my_formats

    /** "My formats" opens the user's formats once the standard sizes and units they offer are in. */
    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.myFormats) {
            activity?.fetchStandardSizesIfStale { loaded -> if (loaded) activity?.startActivity<FormatOrderActivity>() else showRequestError() }
            true
        } else
            super.onOptionsItemSelected(item)

    /** Formats changed elsewhere (my formats, the unit filter): the pages show them at once. */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdNotifyFormatsChanged") reloadPages(true)
    }

    /** True when no formats are known yet, so a retry has to fetch them. */
    fun needsNetworkRefresh() = sections.isEmpty()

    /** Fetches the formats of the current company and shows them; [refresh] reloads the pages even when unchanged. */
    fun refreshFromNetwork(refresh: Boolean) {
        updateProgress(View.VISIBLE)
        activity?.fetchFormatsForCurrentCompany { changed ->
            updateProgress(View.GONE)
            if (changed || refresh)
                reloadPages(true)
        }
    }
}
