/*
 * Shows a searchable recycler of font families so the user can pick a family and style for a
 * preview text. The list holds brand kit fonts, plus the app's own fonts in local mode. itemsCopy
 * rebuilds the list on each refresh from brand kit pages and Fonts. When the selected family
 * cannot be found, it inserts a placeholder held in missingFont. Picking a font posts a
 * "cmdFontSelected" Event, which onEventMainThread also handles to update the selection and rebind
 * rows. When the "chosen_family" argument is set, the same class shows one row per style of that
 * family. Uploads report back through events into addFontToBrandKit. loadArguments must run before
 * the list is built, since itemsCopy reads the selection fields it sets.
 */
package com.dorderio.app.fragments.editor

import app.callbacks2.Analytics
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.putArgs
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.brandKitPages
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.getFontWeight
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isItalicStyle
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.parseFontStyle
import com.dorderio.app.utilities.selectBrandKitContext
import com.dorderio.app.utilities.splitCamelCase
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.toFontStyleName
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.popFragmentManager
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.hideKeyboardOnDone
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import com.google.android.material.snackbar.Snackbar
import app.recycler.decor.PaddingItemDecoration
import app.recycler.decor.SpacingItemDecoration
import com.dorderio.app.utilities.postCommand
import app.core.ensureArguments
import app.core.getFamilyNameArgument
import com.dorderio.app.utilities.getPreviewText
import app.core.isActive
import app.core.isReady
import app.core.logThrowable
import app.core.logVerbose
import app.core.logWarning
import com.dorderio.app.utilities.setFamilyName
import com.dorderio.app.utilities.setPreviewText
import app.core.toolbarActivity
import kotlinx.android.synthetic.main.fragment_font_picker.*
import com.dorderio.app.utilities.showKeyboard
import app.model.FileUploadEvent
import app.model.FontFamily
import app.model.FontUploadedEvent
import app.model.FontVariant
import app.editor.ExpandPickerFocusListener
import app.editor.NestedScrollRecyclerFragment
import app.menu.SuggestionAdapter
import app.display.applyBottomInsetPadding
import app.display.applyHorizontalInsetPaddingDefault
import app.display.dimenPixelSize
import app.display.dp
import app.display.dpInt
import app.display.formatInt
import app.display.formatString
import app.display.getFragmentColor
import app.display.string
import com.dorderio.core.util.setBottomPadding
import kotlin.math.max

/**
 * Runs in two modes chosen by chosenFamilyName: null gives the family list, and a name gives the
 * style list of that one family, where selectedFamily is set and rows are told apart only by
 * position.
 */
class FontPicker : NestedScrollRecyclerFragment<FontFamily>() {

    companion object {
        /**
         * Opens the soft keyboard on the search field; it does nothing while the synthetic
         * etSearch is null.
         */
        @JvmStatic
        fun onSearchIconClick(fragment: FontPicker, view: View) {
            fragment.etSearch?.let { view.context.showKeyboard(it) }
        }
    }

    override val screen: Screen = Screen.FONT_PICKER
    /**
     * Set in loadArguments from the preview text with newlines turned into spaces and trimmed, or
     * the untitled string when that is empty; bindItem reads it, so loadArguments must run first.
     */
    lateinit var previewText: String
    /**
     * itemsCopy resets this to null on every build and sets it only when the selected family had
     * to be made up; rows equal to it get the warning icon, their own section header and the
     * missing-font dialog on click.
     */
    var missingFont: FontFamily? = null
    /**
     * Non-null only in style mode, where itemsCopy resolves it from chosenFamilyName; many
     * branches use it as the mode test.
     */
    var selectedFamily: FontFamily? = null
    var chosenFamilyName: String? = null
    var selectedFamilyName: String? = null
    var selectedStyle: String? = null
    /**
     * When true, a family is resolved by name from the first match, which prefers brand kit
     * entries because they come first in the list; otherwise the last match is used, which prefers
     * local fonts.
     */
    var familyIsUploaded = false
    /**
     * Saved in instance state and consumed by the delayed scroll in itemsCopy, which clears it
     * after one scroll.
     */
    var scrollToCurrentFont = true
    var nestedSetup = false
    /**
     * Held true only while another picker's search text is copied in, so the text listener does
     * not post that text back out.
     */
    var settingSearchText = false
    var brandKitContext: BrandKitContext? = null

    /**
     * && binds tighter than ||, so this is true in local mode, or when logged in with a brand kit
     * context whose fonts are not fetched yet.
     */
    override val isLoading get() =
        isLocalFontsMode() || isLoggedIn && brandKitContext != null && brandKitContext?.brandKitFonts == null

    /**
     * Style mode compares the sorted style name at this position with selectedStyle; for example
     * styles {"700", "400"} sort to ["400", "700"], so position 1 matches a selectedStyle of
     * "700". Family mode matches by family name.
     */
    override fun isPositionVisible(position: Int) =
        selectedFamily?.let { getFamilyStyleName(it, position) == selectedStyle }
            ?: (selectedFamilyName != null && items[position].family == selectedFamilyName)

    override fun getColumnIndex(position: Int) = 28.dpInt

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // Registers the recycler, language button and search field under test keys.
        fontPicker.fontList.set(recyclerView)
        fontPicker.button.language.set(bFontLanguage)
        fontPicker.textField.search.set(etSearch)

        // Only a standalone picker inside a DrawerActivity extends its bottom padding by the
        // bottom navigation height and may show the shadow; setup and nested pickers get
        // horizontal inset padding instead, on the recycler in style mode or on the search bar
        // otherwise.
        if (brandKitContext != BrandKitContext.SETUP && !nestedSetup) {
            if (activity is DrawerActivity) {
                recyclerView.apply {
                    setBottomPadding(R.dimen.bottom_navigation_height.dimenPixelSize + paddingBottom)
                }
                if (toolbarActivity?.isCurrentScreenReady == false)
                    vShadowFonts.visibility = View.VISIBLE
            }
        } else {
            val group: ViewGroup = if (chosenFamilyName != null) recyclerView else flSearch
            group.applyHorizontalInsetPaddingDefault()
        }

        recyclerView.applyBottomInsetPadding()
        recyclerView.addItemDecoration(SpacingItemDecoration(this, margin = 16f.dp, marginBetween = max(1, 1.dpInt)))
        recyclerView.addItemDecoration(PaddingItemDecoration(this, 64))

        // Style mode has no search, so the search bar is removed.
        if (chosenFamilyName != null) {
            flSearch.visibility = View.GONE
        } else {
            etSearch.hideKeyboardOnDone()
            etSearch.onFocusChangeListener = ExpandPickerFocusListener.instance
            // Each edit is posted with this fragment's hashCode so other pickers can mirror the
            // text while this one skips its own event; the list refreshes on every change,
            // including mirrored ones.
            etSearch.addOnTextChangedListener { s, _, _, _ ->
                if (!settingSearchText)
                    Event("cmdNewSearchString", s.toString().trim(), this@FontPicker.hashCode()).post(0L)

                refresh()
            }

            // Outside local mode the language button is removed and the search field's end margin
            // is set equal to its start margin, so the field takes the freed space.
            if (!isLocalFontsMode()) {
                (etSearch.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    marginEnd = marginStart
                }

                bFontLanguage.visibility = View.GONE
            } else {
                bFontLanguage.setToastOnLongClick(R.string.language)

                bFontLanguage.setOnClickListener {
                    etSearch?.let { textField ->
                        Fonts.showLanguagePicker(this, textField) { !it.hasContext() }
                    }
                }
            }
        }
    }

    // Whether a section header goes above the item at this position
    fun isItemAllowed(position: Int): Boolean {
        if (position == 0)
            return true
        // Style mode shows no headers after the first row.
        if (chosenFamilyName != null)
            return false
        val itemBefore = items[position - 1]
        val thisItem = items[position]
        // A header also starts on the first row after the missing-font placeholder, or wherever
        // the context's isCompany value changes; for example, for [missing, A(isCompany=false)]
        // position 1 gives true.
        return itemBefore == missingFont && thisItem != missingFont ||
            thisItem.context?.isCompany != itemBefore.context?.isCompany
    }

    /**
     * Tablets lay the rows out in two columns.
     */
    override val spanCount: Int get() = if (isTablet || isLargeTablet()) 2 else 1

    /**
     * View types -2 (add-font footer), -1 (pagination row from the base class) and the rest (font
     * rows) must match those in getLayoutRes.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<FontFamily> =
        when (viewType) {
            -2 -> AddFontViewHolder(v)
            -1 -> super.createDefaultViewHolder(v, viewType)
            else -> ViewHolder(v)
        }

    /**
     * Does nothing without a brand kit context. It shows an indeterminate progress overlay, adds
     * the variant, then hides the overlay; in family mode it also refreshes the list when a font
     * came back.
     */
    fun addFontToBrandKit(url: String, family: String, variant: String, ignoreVariant: Boolean) {
        val brandKitContext = this.brandKitContext ?: return
        flProgress?.visibility = View.VISIBLE
        progressBarUpload?.isIndeterminate = true

        fun proceedWithAddingFont() {
            Fonts.addFontVariantToBrandKit(
                activity ?: return,
                brandKitContext,
                url,
                family,
                variant,
                ignoreVariant
            ) { font ->
                if (font != null && chosenFamilyName == null)
                    refresh()

                flProgress?.visibility = View.GONE
            }
        }

        // Brand kit fonts must be fetched before a variant is added. If the fetch fails, the
        // progress overlay hides and the error snackbar shows.
        if (brandKitContext.brandKitFonts != null)
            proceedWithAddingFont()
        else {
            brandKitContext.fetchAssets(BrandKitAssetType.FONT, activity, onError = { message ->
                flProgress?.visibility = View.GONE
                toolbarActivity?.showSnackbar(message, Snackbar.LENGTH_INDEFINITE, getFragmentColor(R.color.error), string(android.R.string.ok))
            }) { success ->
                if (success)
                    proceedWithAddingFont()
            }
        }
    }

    /**
     * Sorts a copy of the style keys so that isPositionVisible, bindItem and onItemClick map
     * positions the same way. If sorting throws, the error is logged and the keys keep their map
     * order. A position past the end gives null.
     */
    fun getFamilyStyleName(family: FontFamily, position: Int): String? {
        val styles = family.styles.keys.toMutableList()
        try {
            styles.sort()
        } catch (t: Throwable) {
            logThrowable(6, t)
        }
        return styles.getOrNull(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read only here and not in loadArguments, so a silent update cannot switch the picker
        // between family and style mode.
        chosenFamilyName = arguments?.getString("chosen_family")
        loadArguments()

        savedInstanceState?.let {
            scrollToCurrentFont = it.getBoolean("scroll_to_current_font")
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdScrollToCurrentFont" -> {
                scrollToCurrentFont = true
                refresh()
            }
            "cmdBrandKitItemsUpdated" -> {
                // Font asset updates refresh only the family list, and only when the event is
                // flagged or this picker is not on screen.
                if ((event.flag == true || view?.isShown != true) && chosenFamilyName == null && event.data == BrandKitAssetType.FONT)
                    refresh()
            }
            "cmdFileUploadProgress" -> {
                flProgress?.visibility = View.VISIBLE

                val e = event.data as? FileUploadEvent
                // Progress falls back to 0 when the data is not a FileUploadEvent.
                progressBarUpload?.progress = e?.progress ?: 0
                progressBarUpload?.isIndeterminate = e?.isIndeterminate == true
            }
            "cmdNewSearchString" -> {
                // Skips this picker's own broadcast; the flag stops setText from triggering
                // another broadcast.
                if (event.number != hashCode()) {
                    settingSearchText = true
                    etSearch?.setText(event.string)
                    settingSearchText = false
                }
            }
            "cmdNotifyProUnlocked" -> {
                retryOrUpdate()
            }
            "cmdFontSelected" -> {
                val family = event.data

                // Family mode only. It records the chosen family and style and writes them back
                // into the arguments so a recreated fragment keeps them. Then it picks the
                // cheapest update: a full refresh with scroll when the family comes from another
                // brand kit; a rebind of just the old and new rows when the list has no
                // placeholder or other-kit entries; a full refresh when the family is not listed
                // yet; otherwise only a relayout.
                if (family is FontVariant && selectedFamily == null) {
                    val previouslySelectedFontFamilyName = selectedFamilyName
                    val familyName = family.fontFamily.family
                    selectedFamilyName = familyName
                    selectedStyle = family.style
                    setFamilyName(familyName)
                    arguments?.putString("argStyle", selectedStyle)
                    arguments?.putBoolean("argFamilyIsUploaded", family.fontFamily.hasContext())

                    if (isFromDifferentBrandKit(family.fontFamily)) {
                        scrollToCurrentFont = true
                        refresh()
                    } else if (findItem { it == missingFont || isFromDifferentBrandKit(it) } == null) {
                        items.asSequence()
                            .filter { it.family == previouslySelectedFontFamilyName || it.family == selectedFamilyName }
                            .forEach { refreshItem(it) }

                        if (isReady)
                            recyclerView.requestLayout()
                    } else if (!items.contains(family.fontFamily)) {
                        scrollToCurrentFont = true
                        refresh()
                    } else {
                        if (isReady)
                            recyclerView.requestLayout()
                    }
                } else if (family is FontUploadedEvent && isActive && isVisibleToUser) {
                    addFontToBrandKit(family.files.values.first(), family.family, family.variants.first(), false)
                }
            }
            "cmdFileUploaded" -> {
                if (isActive && isVisibleToUser) {
                    flProgress?.visibility = View.GONE
                    // The text parses into a (family, variant) pair; the variant is then passed
                    // with ignoreVariant set to true.
                    val style = event.text!!.parseFontStyle()
                    addFontToBrandKit(event.string!!, style.first, style.second, true)
                }
            }
            "cmdFileUploadFail" -> {
                flProgress?.visibility = View.GONE
            }
            "cmdSilentUpdate" -> {
                // Merges the sent bundle into the arguments and reloads the selection from them
                // before refreshing.
                ensureArguments().apply {
                    putAll(event.data as Bundle)
                }
                loadArguments()
                refresh()
                onSilentUpdate()
            }
            "cmdFontLanguageSelected" -> {
                // Changing the language clears the search so the new language's full list shows.
                etSearch?.setText(null)
                refresh()
            }
        }
    }

    override fun onPause() {
        // A picker inside a pager leaves the font request thread running.
        if (pager == null)
            Fonts.releaseFontRequestThread(requireActivity())

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("scroll_to_current_font", scrollToCurrentFont)
    }

    fun loadArguments() {
        previewText = getPreviewText()?.replace('\n', ' ')?.trim() ?: ""

        if (previewText.isEmpty())
            previewText = string(R.string.untitled)

        selectedFamilyName = getFamilyNameArgument()
        selectedStyle = arguments?.getString("argStyle")
        familyIsUploaded = arguments?.getBoolean("argFamilyIsUploaded") == true
        nestedSetup = arguments?.getBoolean("argNestedSetup") == true
        if (arguments?.containsKey("argBrandKitContext") == true)
            // The context is stored as an enum ordinal and is only replaced when the key is
            // present, so a silent update without it keeps the current context.
            brandKitContext = BrandKitContext.values()[ensureArguments().getInt("argBrandKitContext")]
        // Repeats the search margin and language button setup from onCreateView in null-safe form,
        // because this also runs from onCreate before the views exist.
        val localFont = !isLocalFontsMode()
        (etSearch?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            marginEnd = if (localFont) marginStart else 0
        }
        bFontLanguage?.visibility = if (localFont) View.GONE else View.VISIBLE
    }

    /**
     * Brand kit pages come first, followed by the app's fonts in local mode; the order decides
     * first-versus-last matching and where the placeholder goes.
     */
    override val itemsCopy: List<FontFamily> get() {
        missingFont = null

        val chosenFamilyName = this.chosenFamilyName
        val familyName = selectedFamilyName
        val brandKitFonts = brandKitContext?.brandKitPages ?: ArrayList()

        val newItems = (brandKitFonts + if (isLocalFontsMode()) Fonts.getFonts() else emptyList()).toMutableList()
        var selectedItem: FontFamily? = null

        // In style mode a family with no match leaves selectedFamily null.
        if (chosenFamilyName != null) {
            selectedFamily =
                if (familyIsUploaded) newItems.firstOrNull { it.family == chosenFamilyName }
                else newItems.lastOrNull { it.family == chosenFamilyName }
        } else if (familyName != null) {
            // Non-bold families with the name are preferred over a bold one with the same name.
            val familyThatWasInitiallySelected =
                if (selectedFamily != null) {
                    (0 until items.size).firstOrNull { getFamilyStyleName(selectedFamily!!, it) == selectedStyle }?.let { items[it] }
                } else if (familyIsUploaded) {
                    newItems.firstOrNull { !it.isBold && it.family == familyName } ?: newItems.firstOrNull { it.family == familyName }
                } else {
                    newItems.lastOrNull { !it.isBold && it.family == familyName } ?: newItems.lastOrNull { it.family == familyName }
                }

            if (familyThatWasInitiallySelected != null) {
                selectedItem = familyThatWasInitiallySelected
            } else if (selectedFamily == null) {
                val familyFromLookup = if (isCompanyFlow) FontFamily.Lookup.findByName(familyName) else null

                selectedItem = familyFromLookup ?: run {
                    logWarning("FONT FAMILY ($familyName) NOT FOUND, USING FIRST LOCAL FONT")
                    (Fonts.getGoogleFonts().firstOrNull { it.name == familyName } ?: FontFamily(familyName)).also {
                        missingFont = it
                    }
                }
                newItems.add(if (isLocalFontsMode()) brandKitFonts.size else 0, selectedItem)
            }
        }

        val currentFont = selectedItem
        // The scroll is delayed 10 ms so it can run after the new list is set. It looks the font
        // up in items, skips bold fonts, and clears the flag so later refreshes keep the scroll
        // position.
        if (scrollToCurrentFont && currentFont != null)
            runAfterDelay(10L) {
                if (isActive) {
                    val index = items.indexOf(currentFont)
                    if (index > -1 && !currentFont.isBold)
                        scrollToPositionWithOffset(toAdapterPosition(index), 32.dpInt)
                    scrollToCurrentFont = false
                }
            }

        // Style mode repeats the family once per style, so 4 styles give 4 identical rows told
        // apart by position.
        return if (chosenFamilyName != null) {
            (1..selectedFamily!!.styles.size).map { selectedFamily!! }
        } else {
            val language = Fonts.getFontLanguage()
            val search = etSearch?.getTrimmedText() ?: ""
            // Drops bold families, applies the language filter unless the language is "ALL", and
            // keeps only names the suggestion helper matches against the search text.
            val result = newItems.filter {
                !it.isBold &&
                    (it.hasContext() || it !is FontUploadedEvent || language == "ALL" || it.languages.contains(language)) &&
                    (search.isEmpty() || SuggestionAdapter.helper.matches(it.family, search, false))
            }

            // The filter removes bold fonts, so a bold current font is put back at the top.
            if (currentFont != null && currentFont.isBold)
                result.toMutableList().apply { add(0, currentFont) }
            else
                result
        }
    }

    override val isCacheDisabled get() = false

    /** The fonts are all held in the app once fetched: a refresh lists them anew from [itemsCopy]. */
    override fun refreshData() = setItems()

    override val shadowView: View? get() =
        if (vShadowFonts?.visibility == View.VISIBLE) vShadowFonts else flSearch

    /**
     * Style mode uses the family name as the key for every row, giving a single section. Otherwise
     * the checks run in order, so the missing placeholder is tested before the context.
     */
    override fun getItemKey(position: Int): String = chosenFamilyName ?:
        items[position].let {
            if (it == missingFont && it is FontUploadedEvent)
                string(R.string.replace_missing_fonts)
            else if (it.context?.isCompany == false)
                string(R.string.my_assets)
            else if (it.context?.isCompany == true)
                string(R.string.workspace_assets)
            else if (it.context == null && brandKitContext != null)
                string(R.string.stock)
            else {
                if (Fonts.getFontLanguage() == "ALL")
                    string(R.string.all_fonts)
                else
                    formatString(R.string.font_language_s, Fonts.getLanguageName(Fonts.getFontLanguage()))
            }
        }

    /**
     * Only the style list in an editor brand kit context is rebound; a standalone picker pops its
     * fragment manager instead. The event carries the family name only when addToKit is true,
     * otherwise an empty string, and its extra context defaults by whether a parent screen exists.
     */
    fun fontSelected(data: FontVariant, addToKit: Boolean) {
        if (brandKitContext?.isEditor == true && selectedFamily != null)
            refreshSelectedHolder()
        else if (brandKitContext?.isEditor != true && brandKitContext != BrandKitContext.SETUP && !nestedSetup && isActive)
            parentFragmentManager.popFragmentManager()

        val context = brandKitContext ?: if (parentScreen != null) BrandKitContext.editorUserAssets() else BrandKitContext.userAssets()
        Event(
            "cmdFontSelected",
            if (addToKit) data.fontFamily.family else "",
            data = data,
            extra = context,
            flag = nestedSetup
        ).post(0L)
    }

    /**
     * In company flow a null isCompany on either side counts as different from false.
     */
    fun isFromDifferentBrandKit(item: FontFamily) =
        isCompanyFlow && item.context?.isCompany != brandKitContext?.isCompany

    /**
     * In setup mode a click only rebinds the style list.
     */
    override fun onItemClick(v: View, position: Int) {
        if (brandKitContext == BrandKitContext.SETUP) {
            if (selectedFamily != null)
                refreshSelectedHolder()
        } else if (selectedFamily == null) {
            val font = items[position]

            val s =
                if (font != missingFont) isFromDifferentBrandKit(font)
                else brandKitContext?.isCompany == true && !isFeatureEnabled("assets_manage")

            if (s) {
                pager?.goToPage(
                    when (font.context?.isCompany) { // Else if null it's in the stock font tab, which is 2
                        false -> 0
                        true -> 1
                        null -> 2
                    }
                )

                // Asks the tab it moved to, through the event, to scroll to the current font.
                postCommand("cmdScrollToCurrentFont", 10L)
            } else if (font != missingFont) {
                // Uses the only style if there is one, else the preselected style for the same
                // family, else the style closest to weight 400, non-italic.
                val style = font.styles.keys.singleOrNull()
                    ?: (if (font.family == selectedFamilyName) selectedStyle else null)
                    ?: font.findClosestStyle(400, false)
                fontSelected(FontVariant(font, style, false, false), false)
            } else {
                requireContext().alertCompat(
                    formatString(
                        if (font is FontUploadedEvent)
                            R.string.s_is_a_google_font_which_is_missing_from_your_assets_tap_on_auto_fix_etc
                        else
                            R.string.the_font_s_is_unknown_please_manually_upload_this_font_to_your_assets,
                        font.family
                    ) + "\n" + string(R.string.if_this_doesnt_help_please_select_an_alternative_font_for_this_text),
                    string(R.string.attention)
                ) {
                    // Logs the event and adds every file of the Google font to the kit; on success
                    // it shows a toast and selects the font with addToKit set to true. Loading is
                    // cleared whether or not the add worked.
                    fun autoFix(context: BrandKitContext) {
                        startLoading()

                        Analytics.logEvent(
                            "Add Google font",
                            mapOf(
                                "family" to font.family,
                                "from_auto_fix" to "true"
                            )
                        )

                        val activity = activity ?: return
                        Fonts.addFontToBrandKit(
                            activity,
                            context,
                            font.family,
                            (font as FontUploadedEvent).files.entries.map { Pair(it.key, it.value) },
                            showToast = false
                        ) {
                            if (it != null) {
                                showFragmentToast(R.string.done)

                                val style = font.styles.keys.singleOrNull()
                                    ?: (if (font.family == selectedFamilyName) selectedStyle else null)
                                    ?: font.findClosestStyle(400, false)
                                fontSelected(FontVariant(font, style, false, false), true)
                            }

                            clearLoading()
                        }
                    }

                    if (font is FontUploadedEvent) {
                        positiveButton(R.string.auto_fix) {
                            val context = if (parentScreen != null) BrandKitContext.EDITOR_USER_ASSETS else BrandKitContext.USER_ASSETS

                            // In company flow with asset management and no context, the user first
                            // picks which kit to fix into.
                            if (brandKitContext == null && isCompanyFlow && isFeatureEnabled("assets_manage")) {
                                activity?.selectBrandKitContext(false, context) { selected ->
                                    autoFix(selected)
                                }
                            } else {
                                autoFix(brandKitContext ?: context)
                            }
                        }

                        negativeButton(android.R.string.cancel) {}
                    } else {
                        positiveButton(android.R.string.ok) {}
                    }
                }.showAlertWithButtonDescriptions()
            }
        } else {
            logVerbose("selecting in family")
            // In style mode the position picks the style from the sorted keys; if it gives no
            // style, the user gets a can't-process toast.
            val style = getFamilyStyleName(selectedFamily!!, position)

            if (style != null)
                fontSelected(FontVariant(selectedFamily!!, style, false, false), false)
            else
                activity.toastCantProcessRequest()
        }
    }

    /**
     * The add-font footer appears only in family mode, for a personal kit or for a company kit
     * with "assets_manage" enabled.
     */
    override val footerCount get() =
        if (chosenFamilyName == null && (brandKitContext?.isCompany == false || brandKitContext?.isCompany == true && isFeatureEnabled("assets_manage"))) 1 else 0

    /**
     * True with no context at all. With a context, it is true only outside company flow and when
     * the context is neither setup nor a company kit.
     */
    fun isLocalFontsMode() = brandKitContext != BrandKitContext.SETUP && brandKitContext?.isCompany != true && (brandKitContext == null || !isCompanyFlow)

    fun refreshSelectedHolder() = notifyDataChanged()

    override fun refreshFromNetwork() {
        // With a context, fonts are fetched and the list refreshes only when the fetch fails.
        // Without one, supported fonts are fetched and the list refreshes on success. Loading is
        // cleared in both cases.
        brandKitContext?.let {
            it.fetchFonts(this, onlyIfNewCredentials = true, includeSupportedFonts = isLocalFontsMode()) { success ->
                if (!success)
                    refresh()

                clearLoading()
            }
        } ?: Fonts.fetchSupportedFonts(activity) {
            if (it) refresh()
            clearLoading()
        }
    }

    override val isEmptyStateEnabled = true

    override val isPaginationEnabled get() = false

    override val layoutRes = R.layout.fragment_font_picker

    override fun getLayoutRes(viewType: Int) =
        when (viewType) {
            -2 -> R.layout.item_add_font
            -1 -> {
                // The pagination row uses the progress layout.
                super.getLayoutRes(viewType)
                R.layout.progress_pagination
            }
            else -> R.layout.item_font
        }

    /**
     * Holds one font row. In style mode it shows one style, and in family mode one family with its
     * style count.
     */
    inner class ViewHolder(v: View) : BaseItemHolder(v, true) {
        val expandButton: View = v.findViewById(R.id.bExpand)
        val labelView: TextView = v.findViewById(R.id.tvLabel)
        val fontFamilyView: TextView = v.findViewById(R.id.tvFontFamily)
        val stylesCountView: TextView = v.findViewById(R.id.tvStylesCount)
        val warningIcon: View = v.findViewById(R.id.ivWarning)
        val progressBar: View = v.findViewById(R.id.progressBar)

        init {
            // Placeholder and other-kit rows go through the normal click path. Other rows open a
            // new screen of this picker's type in style mode for that family, carrying the preview
            // text, the selection and the kit; argStyle is filled only on the row of the selected
            // family.
            setOnPositionClickListener(expandButton) { position ->
                val item = items[position]

                if (item == missingFont || isFromDifferentBrandKit(item)) {
                    onItemClick(itemView, position)
                } else {
                    val brandKitContext = brandKitContext
                    val fragment = screen.create()
                    putArgs(
                        fragment,
                        "chosen_family" to item.family,
                        "argFamilyIsUploaded" to item.hasContext(),
                        "argStyle" to if (selectedStyle != null && isPositionVisible(position)) selectedStyle else "",
                        "argNestedSetup" to nestedSetup
                    )

                    fragment.setFamilyName(selectedFamilyName)

                    fragment.setPreviewText(previewText)

                    brandKitContext?.let {
                        fragment.ensureArguments().putInt("argBrandKitContext", it.ordinal)
                    }

                    // Inside a pager the screen opens as a child screen, and an editor context
                    // also locks nested scrolling.
                    if (pager != null) {
                        showChildScreen(fragment, R.id.childContainer, Transition.RIGHT, true)

                        if (brandKitContext?.isEditor == true)
                            Event("cmdToggleNestedScrollingLock", flag = true).post(0L)
                    } else {
                        toolbarActivity?.showScreen(fragment, R.id.container, Transition.RIGHT, true)
                    }
                }
            }
        }

        override fun bindItem(position: Int, item: FontFamily) {
            val family = selectedFamily
            val styleName: String?

            if (family != null) {
                expandButton.visibility = View.GONE
                styleName = getFamilyStyleName(family, position)
                fontFamilyView.text = styleName?.splitCamelCase()
            } else {
                // Bold rows show the PDF font label with a style count of 0, and never expand.
                val stylesCount = if (item.isBold) 0 else item.styles.size

                expandButton.visibility =
                    if (stylesCount > 1 && item != missingFont && !isFromDifferentBrandKit(item)) View.VISIBLE else View.GONE
                stylesCountView.text = stylesCount.formatInt()
                fontFamilyView.text =
                    if (item.isBold)
                        string(R.string.pdf_font)
                    else if (item == missingFont) {
                        val style = selectedStyle
                        if (style != null && style.toFontStyleName() != "Regular")
                            // The placeholder keeps the wanted style in its name unless that style
                            // is Regular.
                            item.family + ' ' + (selectedStyle?.toFontStyleName() ?: "") // Preserve the intended style
                        else
                            item.family
                    } else
                        item.family

                // The selected family previews its closest match to the selected style's weight
                // and italics; other families preview weight 400, non-italic.
                styleName =
                    if (item.family == selectedFamilyName)
                        selectedStyle?.toFontStyleName()?.let { style ->
                            item.findClosestStyle(style.getFontWeight(), style.isItalicStyle())
                        }
                    else
                        item.findClosestStyle(400, false)
            }

            if (!item.isBold && styleName != null) {
                // Dots in the style name become underscores for the test keys.
                val weightName = styleName.replace('.', '_')
                val buttonUseTestKey = if (item.isCustom) fontPicker.button.useBrandKit else fontPicker.button.use
                buttonUseTestKey.set(itemView, weightName)
                val buttonExpandTestKey = if (item.isCustom) fontPicker.button.expandBrandKit else fontPicker.button.expand
                buttonExpandTestKey.set(expandButton, weightName)
            } else {
                resetTestKey(itemView)
                fontPicker.cell.button.expand.set(expandButton)
            }

            labelView.text = previewText
            logVerbose("ttf: ${item.styles[styleName]}")

            // The typeface is reset before the async load so a recycled row does not keep the old
            // font; the callback applies the new one only if the holder is still bound to the same
            // position.
            labelView.typeface = null
            if (styleName != null) {
                progressBar.visibility = View.VISIBLE
                Fonts.loadTypeface(activity ?: return, item, styleName) {
                    if (boundPosition == position) {
                        progressBar.visibility = View.INVISIBLE
                        labelView.typeface = it
                    }
                }
            } else {
                progressBar.visibility = View.INVISIBLE
            }

            warningIcon.visibility = if (item == missingFont) View.VISIBLE else View.GONE
        }
    }

    /**
     * The add-font footer; clicking it starts adding a font through Fonts.
     */
    inner class AddFontViewHolder(v: View) : AbstractItemHolder(v) {
        init {
            fontPicker.button.addNew.set(v)
            v.setOnClickListener { Fonts.addFont(this@FontPicker) }
        }
    }
}
