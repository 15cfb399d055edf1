/*
 * Shows the formats of one format category as a tabbed pager, with one page per format. onCreate
 * reads the arguments and picks the category and its formats from the page key: printable, custom,
 * or a cached section. loadPages then filters those formats by the search query and adds the
 * pages. The `formats` list is kept index-for-index with those pages, and tab styling, analytics,
 * saved-tab preferences and child-page arguments all look up a format by page position in it. Page
 * selection and visibility changes save the last tab's key in preferences. They also resume
 * Picasso tags for neighbouring formats, including those of sibling Formats fragments in the
 * parent pager.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.util.forEach
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.core.Searchable
import app.core.argsBundle
import app.core.clearPendingResult
import app.core.editorContext
import app.core.logWarning
import app.core.pageKey
import app.core.toolbarActivity
import app.display.ScreenProvider
import app.display.accentForegroundColor
import app.display.colorResource
import app.display.configuredAccentColor
import app.display.configuredAccentColorOrNull
import app.display.dpToPxInt
import app.display.loadDrawable
import app.display.putString
import app.display.stringResource
import app.core.args
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.setImage
import com.dorderio.app.Screen
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.model.Cache
import app.model.Design
import com.dorderio.app.model.Event
import app.model.Format
import app.model.FormatSection
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.createCustomFormats
import com.dorderio.app.utilities.createPrintableFormats
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getPrintableFormats
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isGridsFlavor
import com.dorderio.app.utilities.isGridsOrCustomFlavor
import com.dorderio.app.utilities.isNonDefaultCompany
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.tintDrawableOrDefault
import com.dorderio.app.utilities.test.create
import com.dorderio.core.base.Pager
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import org.jetbrains.anko.doAsync
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.getPicasso
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.core.util.toastOnLongClickText
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class Formats : PagerScreenFragment(), Searchable {
    /**
     * The section whose formats are shown. loadPages refuses to build pages while it is null, and
     * refresh swaps it for the cached section with the same key.
     */
    var category: FormatSection? = null
    var project: Project? = null
    var restrictedTemplate: Design? = null
    var restrictions: JSONObject? = null
    /**
     * Holds either a format key or a numeric server id, as read from argFormatToOpen. filterPager
     * may also fill it with the key of an exact query match.
     */
    var formatToOpen: String? = null
    /**
     * Is appended to the saved-tab preference keys, so the saved tab is kept separately for
     * showAll true and false. It also picks Cache.moreFormats over Cache.formats for a non-default
     * company.
     */
    var showAll = false
    override val screen = Screen.FORMATS
    /**
     * Entry i is the format of page i. loadPages clears it and filterPager appends to it in the
     * same order as addPage, so page positions can index it directly.
     */
    private val formats = ArrayList<Format>()
    private var allFormats: List<Format> = emptyList()
    private var pickTemplateFlow = PickTemplateFlow.CREATE

    fun setAllFormats(newValues: List<Format>) {
        // Wraps the input in a CopyOnWriteArrayList, which copies it, so later changes to the
        // caller's list do not alter allFormats.
        this.allFormats = CopyOnWriteArrayList(newValues)
    }

    /**
     * Nullable here, but the Searchable query getter maps null to an empty string.
     */
    var searchQuery: String? = ""

    override var query: String
        get() = searchQuery.orEmpty()
        set(value) {
            searchQuery = value
        }

    override val isSearchVisible: Boolean
        get() = true

    /**
     * These Searchable hooks return no results or suggestions; the query reaches the pager through
     * onQueryTextSubmit and searchPager.
     */
    override fun getResults(query: String): List<Any>? = null

    override fun getSuggestions(query: String): Array<Any>? = null

    override fun onSuggestionSelected(suggestion: String) = Unit

    override fun onQueryTextSubmit(query: String) = searchPager(query, false)

    override fun onMenuItemActionExpand(item: android.view.MenuItem) = true

    override fun onMenuItemActionCollapse(item: android.view.MenuItem) = true

    companion object {
        /**
         * The order matters: ColorStateList takes the first matching state, so the empty set,
         * which matches any state, must stay after state_selected. Each color array built against
         * it therefore lists the selected color first.
         */
        val colorStates = arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf()
            )
    }

    /**
     * Adds one page per chosen format and decides which page opens first. It expects allFormats to
     * be set already and `formats` to be empty.
     */
    fun filterPager(query: String) {
        fun FormatSection.fullyMatchesQuery(query: String) =
            label.equals(query, true)

        // A numeric target such as "1234" becomes 1234L and is matched by id. A non-numeric key
        // such as "a4" or a null target gives null, so matching falls back to the key.
        val serverId =
            try { formatToOpen?.toLong() } catch (e: NumberFormatException) { null }

        // The tab last saved for the CREATE screen. Only when it names this category is this
        // screen's own saved tab `s` read for preselection.
        var key = getPrefs().getString("prefsKeyLastTabFor_${Screen.CREATE}$showAll", null)
        var s = if (key == category?.key) getPrefs().getString("prefsKeyLastTabFor_$screen$showAll", null) else null

        // A query equal to the category label keeps every format. Otherwise only formats whose
        // label equals the query, ignoring case, survive, so an empty query usually keeps nothing
        // and falls through to the fallback below.
        var items = if (category?.label?.equals(query, ignoreCase = true) == true)
            allFormats
        else
            allFormats.filter { it.fullyMatchesQuery(query) }

        if (items.isEmpty()) {
            // For a category whose key is in MicroApp.CERT.formatKeys, the fallback is the formats
            // with isSectionEnabled.
            items = if (category?.key?.let { key -> MicroApp.CERT.formatKeys.any { it == key } } == true) {
                allFormats.filter { it.isSectionEnabled }
            } else {
                val withCustom = allFormats.filter { it.isAvailable }

                // Available formats are used in the company flow or when any of them has a unit
                // other than "px". Example: three available formats all in "px", outside the
                // company flow, fall back to the isSectionEnabled filter instead.
                if (isCompanyFlow() || (withCustom.any { it.unit != "px" } && withCustom.isNotEmpty()))
                    withCustom
                else
                    allFormats.filter { it.isSectionEnabled }
            }
        }

        // With no explicit target, an exact label match for the query becomes the format to open.
        if (query.isNotEmpty() && formatToOpen == null) {
            val exact = items.firstOrNull { it.fullyMatchesQuery(query) }
            formatToOpen = exact?.key
        }

        // If the filtered list lacks the target format, the full list is shown so the target still
        // gets a page.
        if (formatToOpen != null && items.none { if (serverId != null) it.id == serverId else it.key == formatToOpen })
            items = allFormats

        for (format in items) {
            val argMatch =
                if (serverId != null) format.id == serverId else format.key == formatToOpen

            // `currentPage` is set to formats.size before the append, which is the index of the
            // page being added in this pass.
            if (argMatch) {
                // The argument is removed once its page is found; the formatToOpen field itself
                // keeps its value.
                arguments?.remove("argFormatToOpen")
                currentPage = formats.size
            } else if (formatToOpen == null && format.key == s && !preloadEnabled && !slideEnabled) {
                currentPage = formats.size
            }

            formats += format

            // When the first three checks are false, AppConfig.formatIds must be non-null or the
            // `!!` throws. TEMPLATES needs the company flow, or a non-zero id together with a
            // campaign; otherwise the page is GRID_TEMPLATES.
            val screen =
                if (isCompanyFlow() || showAll || !isGridsFlavor() || format.key in AppConfig.formatIds!!)
                    if (isCompanyFlow() || format.id != 0L && format.campaign != null)
                        Screen.TEMPLATES
                    else
                        Screen.GRID_TEMPLATES
                else Screen.GRID_TEMPLATES

            // Printable categories use the tab layout that has a campaign line. Custom formats are
            // described by their size, e.g. "1080x1920px", instead of their key.
            addPage(screen,
                title = format.label,
                customLayoutResId = if (category?.key == "PRINTABLE_FORMATS") R.layout.tab_format_with_campaign else R.layout.tab_format,
                tabDescription = create.formats.button.key(if (category?.key == "CUSTOM_FORMATS") "${format.width}x${format.height}${format.unit}" else format.key)
            )
        }
    }

    /**
     * Rebuilds the page list from allFormats. If the current query adds no pages, the build is
     * repeated with an empty query.
     */
    override fun loadPages() {
        formats.clear()

        if (category == null || allFormats.isEmpty()) {
            logWarning("No formats in format pager")

            // The contact error dialog appears only while the screen is visible to the user and
            // outside the company flow; the log warning is always written.
            if (isVisibleToUser && !isCompanyFlow()) {
                activity?.showContactErrorDialog("no_formats")
            }

            return
        }

        filterPager(searchQuery ?: "")

        if (count == 0)
            filterPager("")
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // The indicator is hidden; the selected tab is instead marked by the state-list
        // backgrounds built in inflateTabView.
        tabLayout?.setSelectedTabIndicatorHeight(0)
    }

    override fun submitFor(item: Any) = super.submitFor(item)

    /**
     * Works out texts, drawables and color lists on a background thread, then applies them to the
     * tab views on the UI thread and only then calls the callback. `position` must be a valid
     * index into `formats`.
     */
    override fun inflateTabView(
        position: Int,
        view: View,
        tabView: View,
        callback: (Pager.(View) -> Unit)
    ) {
        doAsync {
            val format = formats[position]
            val formatDescriptor = format.toFormatDescriptor()
            val iconId = formatDescriptor.iconId
            var title = formatDescriptor.title
            val toastText = formatDescriptor.fullName
            val shortName = formatDescriptor.shortName
            val dimensionsText = format.sizeText
            val accentColor = tabView.context?.configuredAccentColorOrNull

            val rlBackground = view.findViewById<View>(R.id.rlBackground)
            val ivIcon = view.findViewById<ImageView>(R.id.ivIcon)
            val tvName = view.findViewById<TextView>(R.id.tvName)
            val tvCampaign = view.findViewById<View>(R.id.tvCampaign) as? TextView
            val tvTitle = view.findViewById<TextView>(android.R.id.text1)

            // An alternative title is looked for only when there is no short name or the title is
            // just the size text. In a campaign layout, a custom format uses the "custom" string;
            // other formats use their campaign format's label.
            val alternativeTitle = if (shortName == null || title == dimensionsText) {
                if (tvCampaign != null && format.isCustom)
                    stringResource(R.string.custom)
                else
                    tvCampaign?.let { format.findCampaignFormat()?.label }
            } else
                null

            // Only non-custom formats whose title equals their size text take the alternative
            // title.
            if (alternativeTitle != null && !format.isCustom && title == dimensionsText)
                title = alternativeTitle

            // The computed title is stored in the fragment's titles while weakRef still yields a
            // fragment.
            weakRef.get()?.let { fragment -> fragment.titles[position] = title }

            // Built only when an accent color is configured. mutate() gives this tab its own
            // drawable state, so the 1dp accent stroke does not change other users of the same
            // resource. Unselected tabs get gray0, or LTGRAY when there is no context.
            val tabCircle = accentColor?.let {
                StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_selected), (tabView.context?.loadDrawable(R.drawable.tab_format_background_selected) as? GradientDrawable)?.apply {
                        mutate()
                        setStroke(1.dpToPxInt, accentColor)
                    })
                    addState(intArrayOf(), ColorDrawable(tabView.context?.colorResource(R.color.gray0) ?: Color.LTGRAY))
                }
            }

            // The text is recolored only when the accent differs from its foreground color: accent
            // when selected, white otherwise. Equal colors leave the layout's default.
            val tabCircleText = tabView.context?.let { context ->
                val configuredAccentColor = context.configuredAccentColor
                val accentFgColor = context.accentForegroundColor
                val invertedColors = configuredAccentColor != accentFgColor

                if (invertedColors)
                    ColorStateList(
                        colorStates,
                        intArrayOf(
                            configuredAccentColor,
                            Color.WHITE
                        )
                    )
                else
                    null
            }

            // The selected state is the solid circle tinted with the accent color; every other
            // state shows circle_inactive.
            val imageCircle = accentColor?.let {
                StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_selected),
                        (tabView.context?.loadDrawable(R.drawable.solid_circle) as? GradientDrawable)?.apply {
                            tintDrawableOrDefault(accentColor, 0, true)
                        }
                    )
                    addState(intArrayOf(), tabView.context?.loadDrawable(R.drawable.circle_inactive))
                }
            }

            // Only icon tabs get a tint: accent when selected, otherwise the accent foreground
            // color, or white.
            val imageTint =
                if (iconId != 0) {
                    tabView.context?.configuredAccentColor?.let { accentColor ->
                        val accentFgColor = tabView.context?.accentForegroundColor
                        val invertedColors = accentColor != accentFgColor

                        if (invertedColors) {
                            ColorStateList(
                                colorStates,
                                intArrayOf(
                                    accentColor,
                                    tabView.context?.accentForegroundColor ?: Color.WHITE
                                )
                            )
                        } else
                            null
                    }
                } else null

            // All view changes happen here on the UI thread, where `fragment` is the receiver
            // passed to the callback.
            uiThread { fragment ->
                tabView.toastOnLongClickText = toastText

                tabCircle?.let { rlBackground.background = it }

                tabCircleText?.let { tvName.setTextColor(it) }

                tvCampaign?.apply {
                    fragment.tabLayout?.tabTextColors?.let { setTextColor(it) }
                    text = format.findCampaignFormat()?.label
                }

                imageCircle?.let { ivIcon.background = it }

                // Branch order decides the tab content: an icon resource first, then the short
                // name as text, then a person icon for custom formats. Failing all three, the icon
                // is hidden and the title is re-anchored.
                if (iconId != 0) {
                    ivIcon.setImage(iconId)
                    imageTint?.let { ivIcon.imageTintList = imageTint }
                } else if (shortName != null) {
                    tvName.text = shortName
                } else if (format.isCustom) {
                    ivIcon.setImage(R.drawable.ic_person_24dp)
                } else {
                    ivIcon.visibility = View.GONE
                    (tvCampaign?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                        removeRule(RelativeLayout.END_OF)
                        removeRule(RelativeLayout.RIGHT_OF)
                        addRule(RelativeLayout.ALIGN_START, android.R.id.text1)
                    }
                    (tvTitle.layoutParams as RelativeLayout.LayoutParams).apply {
                        removeRule(RelativeLayout.END_OF)
                        removeRule(RelativeLayout.RIGHT_OF)
                        if (tvCampaign == null)
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                        // Copies the end margin to the start so the title sits evenly without the
                        // icon.
                        marginStart = marginEnd
                    }
                }

                // The campaign line is hidden when it would be empty or would repeat the title,
                // and the title is centered vertically in its place.
                if (tvCampaign != null && (alternativeTitle == null || title == alternativeTitle || alternativeTitle.contains(title))) {
                    (tvTitle.layoutParams as RelativeLayout.LayoutParams).apply {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        topMargin = 0
                    }

                    tvCampaign.visibility = View.GONE
                }

                tvTitle.text = title

                // Called only after every view change, so the caller receives a finished tab.
                callback(fragment, view)
            }
        }
    }

    override val layoutId get() = R.layout.fragment_formats
    override val tabLayoutHeight get() = ViewGroup.LayoutParams.WRAP_CONTENT
    override val hasTabLayout get() = true
    /**
     * Tabs are fixed rather than scrollable, and the tab row wraps its content height.
     */
    override val scrollableTabs get() = false

    /**
     * Passes the visibility flag to the current page. On becoming visible, it also prepares this
     * pager's neighbours and those of adjacent category pagers.
     */
    override fun setCurrentUserVisible(value: Boolean) {
        fragments[currentPage]?.userVisibleHint = value

        if (value) {
            val i = currentPage
            val f = position
            val lastIndex = pageItems.lastIndex

            // With sliding enabled, the current tab is saved as the last one, and the Picasso tags
            // of the formats on either side are resumed.
            if (slideEnabled) {
                formats.getOrNull(i)?.let { format ->
                    getPrefs().putString("prefsKeyLastTabFor_$screen$showAll", format.key)
                }

                formats.getOrNull(i + 1)?.let { format -> getPicasso().resumeTag(format.key) }
                formats.getOrNull(i - 1)?.let { format -> getPicasso().resumeTag(format.key) }
            }

            pager?.let { pager ->
                (pager.fragments[f + 1] as? Formats)?.let { formats ->
                    formats.goToPage(0)

                    if (i == lastIndex)
                        formats.formats.getOrNull(0)?.let { format -> getPicasso().resumeTag(format.key) }
                }

                (pager.fragments[f - 1] as? Formats)?.let { formats ->
                    formats.goToPage(formats.pageItems.lastIndex)

                    if (i == 0)
                        formats.formats.getOrNull(formats.pageItems.lastIndex)?.let { format -> getPicasso().resumeTag(format.key) }
                }
            }
        }
    }

    override fun reloadPages(reset: Boolean, smooth: Boolean) {
        super.reloadPages(reset, smooth)

        val index = position

        pager?.let { pager ->
            val parentIndex = pager.currentPage

            // Neighbouring format categories open at the tab closest to the current category
            if (index < parentIndex)
                goToPage(pageItems.lastIndex)
            else if (index > parentIndex)
                goToPage(0)
        }
    }

    override val queryTime get() = 200L
    override val isCaseSensitive get() = false

    /**
     * A named TypeToken subclass that gives Gson the Design type for getJsonExtra.
     */
    class RestrictedTemplateType : TypeToken<Design>()

    /**
     * Reads all arguments before choosing the category, since loadPages depends on allFormats and
     * category being set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = argsBundle

        /**
         * Keeps the CREATE default when the argument is missing or not a PickTemplateFlow.
         */
        pickTemplateFlow = arguments.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow ?: pickTemplateFlow

        if (arguments.containsKey("argRestrictedTemplate"))
            restrictedTemplate = arguments.getJsonExtra("argRestrictedTemplate", RestrictedTemplateType())

        if (arguments.containsKey("argRestrictions"))
            /**
             * If the key is present, its value must be a JSON object string: a null value throws
             * through `!!`, and malformed text throws JSONException.
             */
            restrictions = JSONObject(arguments.getString("argRestrictions")!!)

        /**
         * Read unconditionally, so project stays null when no argument is given.
         */
        project = arguments.getJsonExtra("argProject", object : TypeToken<Project>() {})

        // argFormatToOpen can be either a key or a numeric ID
        formatToOpen = arguments.getString("argFormatToOpen")
        showAll = arguments.getBoolean("argShowAll")

        /**
         * Restores the query before the pages are built, so loadPages filters with it.
         */
        restoreQuery(arguments, savedInstanceState)

        /**
         * The value of this `when` becomes the category. Printable and custom keys use the section
         * built by createPrintableFormats or createCustomFormats from allFormats; other keys use
         * the cached section with that key. A null pageKey or an unknown key leaves the category
         * null.
         */
        category = pageKey?.let { key ->
            when (key) {
                "PRINTABLE_FORMATS" -> {
                    setAllFormats(
                        getPrintableFormats(
                            if (hasMicroApp() && !showAll && !isGridsOrCustomFlavor())
                                Cache.formats.asSequence().filter { formatSection ->
                                    formatSection.key in AppConfig.formatIds!! || formatSection.formats.any { it.key in AppConfig.formatIds!! }
                                }.toList()
                            else
                                (if (showAll && isNonDefaultCompany()) Cache.moreFormats else Cache.formats)
                        )
                    )

                    createPrintableFormats(allFormats.toList())
                }
                "CUSTOM_FORMATS" -> {
                    setAllFormats(getCustomFormats())

                    createCustomFormats(allFormats.toList())
                }
                else -> {
                    (if (showAll && isNonDefaultCompany()) Cache.moreFormats else Cache.formats).firstOrNull { it.key == key }?.also { formatSection ->
                        category = formatSection

                        if (formatSection.formats.isNotEmpty()) {
                            setAllFormats(
                                if (hasMicroApp() && !showAll && !isGridsOrCustomFlavor() && formatSection.key !in AppConfig.formatIds!!)
                                    formatSection.formats.filter { it.key in AppConfig.formatIds!! }
                                else
                                    formatSection.formats
                            )
                        } else {
                            // A cached section with no formats is rejected by throwing.
                            throw IllegalArgumentException("Invalid format category")
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the custom formats when the add-custom-format command arrives with a flag that is
     * not true. This happens only on the custom category and only while the toolbar activity is
     * running.
     */
    fun onEventMainThread(event: Event) {
        when {
            event.command == "cmdAddCustomFormat" && event.flag != true && category?.key == "CUSTOM_FORMATS" -> {
                toolbarActivity?.takeIf { it.isRunning }?.run {
                    val customFormats = getCustomFormats()
                    setAllFormats(customFormats)
                    category?.formats = customFormats
                    reloadPages(true)
                }
            }
        }
    }

    /**
     * Logs an analytics event for real tab changes before the base class updates currentPage,
     * which is why the previous index is captured first.
     */
    override fun onPageSelected(position: Int) {
        val previousIndex = currentPage
        val format = formats.getOrNull(position)

        if (position != currentPage) {
            // Custom formats are named by size, e.g. "custom_1080x1920px". The page item's
            // lower-cased name is used when the format or its key is missing.
            val tab = if (format != null) {
                (if (format.isCustom) "custom_${format.width}x${format.height}${format.unit}" else format.key)
                    ?: pageItems[position].name.toLowerCaseUs()
            } else
                pageItems[position].name.toLowerCaseUs()

            Analytics.logEvent("Switched format tab", mapOf("tab" to tab))
        }

        super.onPageSelected(position)

        // The tab is saved only when the selection actually changed and this screen is visible to
        // the user.
        if (previousIndex != position && format != null && isVisibleToUser)
            getPrefs().putString("prefsKeyLastTabFor_$screen$showAll", format.key)

        // Moving back to the first tab resumes the last format of the previous category. Moving
        // forward to the last tab resumes the first format of the next category.
        pager?.let { pager ->
            if (position < previousIndex) {
                (pager.fragments[pager.currentPage - 1] as? Formats)?.let { formats ->
                    if (position == 0)
                        formats.formats.getOrNull(formats.pageItems.lastIndex)?.let { format -> getPicasso().resumeTag(format.key) }
                }
            } else {
                (pager.fragments[pager.currentPage + 1] as? Formats)?.let { formats ->
                    if (position == pageItems.lastIndex)
                        formats.formats.getOrNull(0)?.let { format -> getPicasso().resumeTag(format.key) }
                }
            }
        }
    }

    /**
     * Swaps in the cached section with the same key before the base refresh. If none matches, the
     * current category is kept.
     */
    override fun refresh() {
        category?.let { current ->
            Cache.getAllFormats().firstOrNull { it.key == current.key }?.let { category = it }
        }

        super.refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the query after the base state, so onCreate can restore it through restoreQuery.
        saveQuery(outState)
    }

    /**
     * Passes a page its format as JSON, together with the flow type, the showAll flag and the
     * query. Restriction and project data are added only when present.
     */
    override fun setPageFragment(position: Int, page: ScreenProvider, pageFragment: ScreenFragment) {
        val layoutFormat = formats[position].toJsonString()
        pageFragment.withArgs(
            "argLayoutFormat" to layoutFormat,
            "argPickTemplateFlowType" to pickTemplateFlow,
            "argShowAll" to showAll,
            "search_query" to searchQuery
        )

        if (category?.key == "PRINTABLE_FORMATS")
            pageFragment.argsBundle.putBoolean("argInsidePrintablesCampaign", true)

        restrictedTemplate?.let { pageFragment.argsBundle.putJsonExtra("argRestrictedTemplate", it) }
        restrictions?.let { pageFragment.argsBundle.putString("argRestrictions", it.toString()) }

        // The editor context and editor page are passed on only when a project exists. The editor
        // page comes from this fragment's own arguments, where a missing value reads as 0.
        project?.let { p ->
            pageFragment.argsBundle.putJsonExtra("argProject", p)
            pageFragment.editorContext = editorContext
            pageFragment.argsBundle.putInt("argEditorCurrentPage", argsBundle.getInt("argEditorCurrentPage"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only request code 1122 is handled: the pending result is cleared in every case, and
            // a successful result is forwarded to every page fragment held in `fragments`.
            1122 -> {
                clearPendingResult()

                if (resultCode == Activity.RESULT_OK) {
                    fragments.forEach { _, page ->
                        page.onActivityResult(requestCode, resultCode, data)
                    }
                }
            }
        }
    }
}
