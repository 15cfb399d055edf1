/*
 * Setup pager step where the user reviews formats. On activity creation it builds a weighted
 * format list from a bundled JSON config, chosen by the cached user details. loadPages reconciles
 * that list with Cache.formats, fetching from the network when the cache is empty, then splits it
 * into page chunks, one FORMAT_SETUP_PAGE each. Completion is event-driven: enabled-count replies
 * are counted down, then a commit is posted and its replies are counted down, and finally the app
 * theme dialog is shown.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.os.Bundle
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.fetchFormatsForCurrentCompany
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.putJsonExtraTyped
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.core.view.Button
import com.dorderio.core.view.ImageView
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.display.ScreenProvider
import app.display.getString2
import app.display.putBoolean2
import com.dorderio.app.utilities.postEvent
import app.listeners.ClickListener
import app.model.FontTag
import app.onboarding.SetupFormatsClickListener
import app.onboarding.SetupFormatsNextListener
import app.onboarding.SetupPagerDialogFragment
import org.json.JSONObject
import app.core.args
import app.core.logError
import app.core.readStream

class SetupFormats : SetupPagerDialogFragment() {
    /**
     * Subclassing TypeToken keeps the List<FontTag> generic type available at runtime for Gson
     * parsing.
     */
    class FormatConfigListType : TypeToken<List<FontTag>>()
    class FormatItemListType : TypeToken<List<FontTag>>()

    companion object {
        const val PAGE_START = 0
    }

    override fun getScreen() = DialogScreen.SETUP_FORMATS

    val pagesPerRow = 2

    /**
     * Formats loaded from the configuration in [onActivityCreated], matched against the account's formats in [loadPages].
     */
    private val formats = mutableListOf<FontTag>()

    /**
     * [formats] split into pages.
     */
    private val formatPages = mutableListOf<MutableList<FontTag>>()

    /**
     * The has-set-up flag is written only when the account has cached formats; startSetup runs
     * either way.
     */
    override fun onSetupDismissed() {
        if (Cache.formats.isNotEmpty())
            prefs.putBoolean2("prefsKeyHasSetUpFormats", true)

        startSetup()
    }

    override fun loadPages() {
        // With an empty cache no pages are added here; refreshFromNetwork calls reloadPages once a
        // fetch succeeds.
        if (Cache.formats.isEmpty())
            refreshFromNetwork()
        else {
            setProgress(8)
            findCachedView(R.id.bRefresh)?.visibility = View.GONE

            // Remove formats that are no longer in the account and add the account's formats that are missing
            Cache.formats.map { it.key }.let { formatKeys ->
                formats.removeAll { it.id !in formatKeys && it.alt.let { alt -> alt == null || alt.intersect(formatKeys).isEmpty() } }

                // A cached key counts as covered when it equals a format's id or appears in its
                // alt list; uncovered keys are appended as plain FontTag(key) after the config
                // formats.
                Cache.formats.filter { format -> formats.none { it.id == format.key || format.key in it.alt.orEmpty() } }.forEach {
                    formats += FontTag(it.key)
                }
            }

            // Determine how many pages we need and how many elements in each one
            formatPages.clear()

            // Because the divisor is Int.MAX_VALUE, the quotient is 0 for any real list, so 7
            // formats give 0 + (7 > 0 ? 1 : 0) = 1 page, and 0 formats give 0 pages.
            val numberOfPages = (formats.size / Int.MAX_VALUE) + if (formats.size % Int.MAX_VALUE > (formats.size / Int.MAX_VALUE)) 1 else 0
            val trimIndexes = mutableListOf<Int>().apply { for (i in 0 until numberOfPages) add(Int.MAX_VALUE) }.apply {
                var i = lastIndex
                var j = formats.size % Int.MAX_VALUE

                // This branch adds nothing for lists below Int.MAX_VALUE: with 7 formats
                // numberOfPages is 1 but the quotient is 0, and with 0 formats the list is empty,
                // so i starts at -1.
                if (numberOfPages == (formats.size / Int.MAX_VALUE)) // Add in the remainder number of items as evenly as possible
                    while (j > 0 && i >= PAGE_START) {
                        this[i] = this[i] + 1
                        j--
                        i--
                    }
            }

            for (format in formats) {
                // A new chunk starts when none exists or the last one has reached its cap from
                // trimIndexes; with a cap of Int.MAX_VALUE, 7 formats all land in one chunk.
                if (formatPages.isEmpty() || formatPages.last().size >= trimIndexes[formatPages.size - 1])
                    formatPages.add(mutableListOf())

                formatPages.last().add(format)
            }

            // Each chunk gets one pager page, and setPageFragment hands the chunk at the same
            // position to that page.
            repeat(formatPages.size) {
                addPage(Screen.FORMAT_SETUP_PAGE)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The list is cleared first, so recreating the activity rebuilds it rather than appending
        // duplicates.
        formats.clear()

        // Config values are fetched as strings and parsed into FontTag lists, keyed by specific
        // use, company status or "pdf".
        val formatConfig = JSONObject(requireActivity().assets.open("format_configuration.json").readStream())
        val formatListType = FormatConfigListType()

        // Stays true if no formats could be determined for the user, who is then asked for their user type
        var tryLocal = true

        // A missing user detail (!!), an unknown UserType name or a missing config key throws, and
        // control moves to onFailure.
        kotlin.runCatching {
            // Only the last entry of the general-use list decides the user type.
            val userType = UserType.valueOf(Cache.userDetails!!["dorderio_general_use"]!!.last().toUpperCaseUs())

            when (userType) {
                // For PERSONAL, specific uses absent from the config are skipped, and lists are
                // merged by id keeping the highest weight; for example, id X with weights 2 and 5
                // yields one entry of weight 5.
                UserType.PERSONAL -> Cache.userDetails!!["dorderio_specific_use"]!!.filter { formatConfig.has(it) }.forEach { specificUse ->
                    formatConfig.getString(specificUse).fromJsonSafe(formatListType)?.forEach { newFormat ->
                        formats.firstOrNull { it.id == newFormat.id }?.let { existing ->
                            if (newFormat.weight > existing.weight)
                                existing.weight = newFormat.weight
                        } ?: run {
                            formats += newFormat
                        }
                    }
                }
                else -> formats.addAll(formatConfig.getString(Cache.userDetails!!["company_status"]!!.last()).fromJsonSafe(formatListType) ?: emptyList())
            }

            // Reached only if nothing threw; this stays false even when fromJsonSafe returned null
            // and no formats were added.
            tryLocal = false
        }.onFailure {
            // PDF flavors fall back to the "pdf" list, with error null when it parses; other
            // flavors wrap the failure with the stored details string as its message.
            val error = if (isPdfFlavor())
                runCatching {
                    formats.addAll(formatConfig.getString("pdf").fromJsonSafe(formatListType) ?: emptyList())
                }.exceptionOrNull()
            else
                IllegalStateException(prefs.getString2("prefsKeyDetails"), it)

            if (error != null) {
                logError(error)
                activity?.showContactErrorDialog(throwable = error)
            } else
                tryLocal = false
        }

        // formats is filled before the superclass's onActivityCreated runs.
        super.onActivityCreated(savedInstanceState)

        // The user-type dialog appears when no source produced formats, after any error dialog
        // shown above.
        tryLocal.takeIf { it }?.let {
            showDialog(DialogScreen.SETUP_USER_TYPE)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed view, so they must be dropped or a recreated view
        // would get stale references.
        clearViews()
    }

    /**
     * The number of responses still awaited and the number of enabled formats reported so far.
     */
    @JvmField var pendingFormatCount = 0
    @JvmField var enabledFormatCount = 0
    /**
     * Both event branches are gated on this flag, but it is cleared here only when no formats are
     * enabled.
     */
    @JvmField var awaitingFormatCounts = false

    fun onEventMainThread(event: Event) {
        if (event.command == "cmdProvideEnabledFormatsCount" && awaitingFormatCounts) {
            // Counters are updated under the fragment's lock, so each reply decrements exactly
            // once.
            synchronized(this) {
                pendingFormatCount--
                enabledFormatCount += event.number

                // For example, three pending replies of 0, 2 and 0 give an enabled total of 2, so
                // a commit is posted.
                if (pendingFormatCount == 0) {
                    if (enabledFormatCount > 0) {
                        // The counter is reused to await one committed reply per page item.
                        pendingFormatCount = pageItems.size
                        Event("cmdCommitFormatConfiguration").post(0L)
                    } else {
                        // With nothing enabled the commit round is skipped and setup goes straight
                        // to the theme dialog.
                        setProgress(8)
                        awaitingFormatCounts = false
                        showDialog(DialogScreen.SETUP_APP_THEME)
                    }
                }
            }
        } else if (event.command == "cmdCommittedFormatConfiguration" && awaitingFormatCounts) {
            synchronized(this) {
                pendingFormatCount--

                if (pendingFormatCount == 0) {
                    // The last committed reply triggers, after a delay, the formats-changed
                    // notification, analytics and the theme dialog.
                    runAfterDelay {
                        Event("cmdNotifyFormatsChanged").post(0L)

                        // Analytics maps each cached format key to its isSectionEnabled value as a
                        // string.
                        Analytics.logEvent("setup_formats", Cache.formats.map { it.key to it.isSectionEnabled.toString() }.toMap())
                        showDialog(DialogScreen.SETUP_APP_THEME)
                    }
                }
            }
        }
    }

    /**
     * Previous is hidden on the first page and Next on the last; with a single page, both are
     * hidden.
     */
    override fun onPageSelected(position: Int) {
        selectPage(position)

        (findCachedView(R.id.bPrevious) as ImageView?)?.visibility = if (position > PAGE_START) View.VISIBLE else View.GONE
        (findCachedView(R.id.bNext) as ImageView?)?.visibility = if (position >= count - 1) View.GONE else View.VISIBLE
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // A missing view or a wrong view type throws here, so the layout must contain all five
        // buttons.
        findCachedView(R.id.bRefresh)!!.setOnClickListener(SetupFormatsClickListener(this, 0))
        (findCachedView(R.id.bPrevious) as ImageView).setOnClickListener(SetupFormatsNextListener(this, 0))
        (findCachedView(R.id.bNext) as ImageView).setOnClickListener(ClickListener(this, 25))
        (findCachedView(R.id.bBack) as Button).setOnClickListener(SetupFormatsClickListener(this, 1))
        (findCachedView(R.id.bDone) as Button).setOnClickListener(SetupFormatsNextListener(this, 1))
    }

    fun refreshFromNetwork() {
        // When offline, the refresh button is shown and no fetch or progress change happens.
        if (activity.isOfflineWithToast()) {
            findCachedView(R.id.bRefresh)?.visibility = View.VISIBLE
            return
        }

        setProgress(0)
        findCachedView(R.id.bRefresh)!!.visibility = View.GONE

        // The callback always resets progress, but rebuilds pages only when the fetch succeeded.
        activity?.fetchFormatsForCurrentCompany { networkResult: Boolean ->
            setProgress(8)

            if (networkResult)
                reloadPages()
        }
    }

    override fun setPageFragment(position: Int, page: ScreenProvider, pageFragment: ScreenFragment) {
        // The position must be below formatPages.size; the page receives its chunk as typed JSON
        // under "item".
        pageFragment.args.putJsonExtraTyped("item", formatPages[position], FormatItemListType())
    }

    override val layoutId: Int
        get() = R.layout.dialog_setup_formats

    val hasPagerButtons: Boolean
        get() = true

    //region View caching
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Only found views are cached; misses, including calls made before the view exists, are looked
     * up again on every call.
     */
    override fun findCachedView(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also {
            viewCache[id] = it
        }

    override fun clearViews() {
        viewCache.clear()
    }
    //endregion
}
