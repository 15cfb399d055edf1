/*
 * Shows Google fonts in a bottom sheet where the user can filter by language and search text, open
 * a family's variants, and pick a font that is then posted as an event. fetchItems loads the
 * family list through Fonts if it is empty and then calls search. search fills the shared
 * Fonts.supportedFonts cache once in the background, with each family's variants added after it,
 * and filterFonts passes the matches to setCachedItems. Choosing a multi-variant family fills
 * searchResults and switches to a family header. Back clears searchResults, and the next
 * setCachedItems scrolls to the family that was open.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.hasAnyPaidAccess
import com.dorderio.app.utilities.showUpgradePrompt
import com.dorderio.app.utilities.test.googleFontPicker
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerListFragment
import com.dorderio.core.util.addOnTextChangedListener
import org.jetbrains.anko.doAsync
import com.dorderio.core.util.setupSearchField
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import app.display.dpToPxInt
import app.core.argumentBundle
import app.core.logThrowable
import kotlinx.android.synthetic.main.dialog_google_font_picker.*
import app.model.FontUploadedEvent
import org.jetbrains.anko.uiThread

class GoogleFontPicker : RecyclerListFragment<FontUploadedEvent>() {
    override val title: String = "Google Font Picker"
    override val sheetType: DialogScreenFragment.Type = DialogScreenFragment.Type.SHEET
    override val layoutId: Int
        get() = R.layout.dialog_google_font_picker
    override fun getItemLayoutRes(viewType: Int): Int = R.layout.item_google_font
    /**
     * The picker counts as loading until Fonts.googleFonts holds at least one family.
     */
    override val isLoading: Boolean get() = Fonts.googleFonts.isEmpty()

    /**
     * This holds the variants of the open family; setCachedItems shows the family header whenever
     * it is non-empty and the search bar whenever it is empty.
     */
    @JvmField val searchResults = arrayListOf<FontUploadedEvent>()
    /**
     * This is set when a family is opened, and read and cleared by the first setCachedItems after
     * back so the list scrolls to that family once.
     */
    private var expandedFamily: FontUploadedEvent? = null

    private var brandKitContext: BrandKitContext = BrandKitContext.defaultContext()

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        googleFontPicker.button.language.set(bFontLanguage)
        googleFontPicker.button.close.set(bClose)
        googleFontPicker.button.back.set(bBack)
        googleFontPicker.textField.search.set(etSearch)

        // The keyboard stays hidden when the sheet opens, even though the search field is on
        // screen.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // Each edit searches the untrimmed text, so text made only of spaces is not empty and goes
        // on to filtering.
        etSearch.addOnTextChangedListener { text, _, _, _ ->
            search(text.toString())
        }

        etSearch.setupSearchField()

        bFontLanguage.setOnClickListener { Fonts.showLanguagePicker(requireActivity()) }
        bClose.setOnClickListener { dismiss() }
        // Clearing searchResults before the refresh makes setCachedItems show the search bar and
        // scroll back to expandedFamily.
        bBack.setOnClickListener {
            searchResults.clear()
            refreshItems()
        }
    }

    /**
     * Empty text reloads the unfiltered list. Other text is filtered only when canRefresh allows
     * it, building supportedFonts first if the cache is empty.
     */
    @JvmOverloads fun search(search: String = etSearch.trimmedText) {
        if (search.isEmpty()) {
            refreshItems()
        } else if (canRefresh()) {
            var e: Throwable? = null

            try {
                searchResults.clear()

                if (Fonts.supportedFonts.isEmpty()) {
                    setLoading()

                    // Variants of each family are flattened into the font list in the background
                    doAsync {
                        var error: Throwable? = null

                        try {
                            val allFonts: MutableList<FontUploadedEvent> = mutableListOf()

                            for (fonts in Fonts.googleFonts) {
                                allFonts += fonts

                                // Only families with more than one variant add their variants. For
                                // example, a family with three variants that all resolve adds four
                                // entries, and variants for which getVariant returns null are
                                // dropped.
                                if (fonts.variants.size > 1) {
                                    allFonts += fonts.variants.mapNotNull { fonts.getVariant(it, true) }
                                }
                            }

                            // The cache is filled only after the whole list is built, so an
                            // exception in the loop leaves it as it was.
                            Fonts.supportedFonts.addAll(allFonts)

                            uiThread {
                                // This reads the text current at completion, not the text that
                                // started the build, because the user may have typed in the
                                // meantime. If the field was cleared, nothing is filtered.
                                val s = it.etSearch.trimmedText

                                if (s.isNotEmpty())
                                    it.filterFonts(s)
                            }
                        } catch (t: Throwable) {
                            error = t
                            logThrowable(6, t)
                        }

                        // Emptying the cache on failure makes the next search try the build again.
                        // The user sees a toast and the loading state ends.
                        if (error != null) {
                            uiThread {
                                try {
                                    Fonts.supportedFonts.clear()
                                } catch (t: Throwable) {
                                    logThrowable(6, t)
                                }

                                it.clearLoading()
                                it.activity.toastCantProcessRequest()
                            }
                        }
                    }
                } else {
                    filterFonts(search)
                }
            } catch (t: Throwable) {
                e = t
                logThrowable(6, t)
            }

            // Failures thrown on the calling thread are handled the same way as background ones.
            if (e != null) {
                try {
                    Fonts.supportedFonts.clear()
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }

                clearLoading()
                activity.toastCantProcessRequest()
            }
        }
    }

    /**
     * The callback's boolean decides the outcome: true runs search with the current field text,
     * and false only ends loading.
     */
    override fun fetchItems(refresh: Boolean) {
        if (Fonts.googleFonts.isNotEmpty()) {
            clearLoading()
        } else {
            Fonts.asiaGoogleFonts(activity) {
                if (it)
                    search()
                else
                    clearLoading()
            }
        }
    }

    override fun setCachedItems(allItems: Collection<FontUploadedEvent>?) {
        if (searchResults.isEmpty()) {
            rlSearch.visibility = View.VISIBLE
            rlFontFamily.visibility = View.GONE
        } else {
            rlSearch.visibility = View.GONE
            rlFontFamily.visibility = View.VISIBLE
        }

        super.setCachedItems(allItems)

        if (allItems != null) {
            clearLoading()

            // Back from a family's variants: scroll to the family that was expanded
            if (expandedFamily != null && searchResults.isEmpty()) {
                scrollToPosition(toAdapterPosition(allItems.indexOf(expandedFamily)), 32.dpToPxInt)

                // Clearing it stops later refreshes from scrolling to this family again.
                expandedFamily = null
            }

            notifyScrolled()
        }
    }

    /**
     * A font matches when the language is "ALL" or is in its languages, and its family contains s
     * ignoring case. For example, "rob" matches "Roboto". Variants can match too, because
     * supportedFonts holds them.
     */
    fun filterFonts(s: String) {
        val language = Fonts.fontLanguage

        setCachedItems(Fonts.supportedFonts.filter {
            (language == "ALL" || language in it.languages) && it.family.contains(s, true)
        })
    }

    /**
     * This gives only the families, without flattened variants, filtered by language alone and not
     * by search text.
     */
    override val itemsCopy: List<FontUploadedEvent>
        get () = with(Fonts) {
            val fonts = googleFonts
            val language = fontLanguage
            if (language != "ALL") fonts.filter { language in it.languages } else fonts
        }

    /**
     * For a family with more than one variant, its variants resolved with getVariant(it, false)
     * are appended and shown under the family's name. Any other font is posted as cmdFontSelected
     * and closes the sheet, but only in placeholder setup or with paid access; otherwise an
     * upgrade prompt appears.
     */
    override fun setViewMargin(view: View, position: Int) {
        val fonts = items[position]

        if (fonts.variants.size > 1) {
            expandedFamily = fonts

            searchResults += fonts.variants.mapNotNull { fonts.getVariant(it, false) }

            tvFontFamily.text = fonts.family

            setCachedItems(searchResults)
        } else if (brandKitContext.isPlaceholderSetup || hasAnyPaidAccess()) {
            Event("cmdFontSelected", fonts).post(0L)
            dismiss()
        } else {
            activity.showUpgradePrompt("Add Google font")
        }
    }

    override fun createDefaultViewHolder(root: View, viewType: Int): RecyclerViewHolder<FontUploadedEvent> =
        ViewHolder(root)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { argsBundle ->
            if (argsBundle.containsKey("argBrandKitContext"))
                // The context is passed as an ordinal index into BrandKitContext.values().
                brandKitContext = BrandKitContext.values()[argumentBundle().getInt("argBrandKitContext")]
        }
    }

    fun onEventMainThread(event: Event) {
        when(event.command) {
            "cmdFontLanguageSelected" -> {
                // Clearing the text also fires the text listener, which searches the empty string
                // and so refreshes once more.
                etSearch?.setText(null)
                refreshItems()
            }
        }
    }

    override fun onPause() {
        // Fonts.release runs on every pause, before the superclass handles the pause.
        Fonts.release(requireActivity())

        super.onPause()
    }

    companion object {
        const val defaultFlags = 0
    }

    inner class ViewHolder(root: View) : BaseRecyclerViewHolder(root) {
        val nameView: android.widget.TextView = root.findViewById(R.id.tvName)
        val expandButton: View = root.findViewById(R.id.bExpand)
        var progressBar: View = root.findViewById(R.id.progressBar)

        /**
         * Each bind resets the typeface and shows the spinner until loadTypeface calls back.
         * Holders are reused, so the result is applied only if the holder still sits at the
         * position it was bound for; otherwise a late load would style the wrong row.
         */
        override fun bindItem(position: Int, item: FontUploadedEvent) {
            val fontUploaded = item

            (if (fontUploaded.variants.size > 1)
                googleFontPicker.button.expand
            else
                googleFontPicker.button.use)
                    .set(itemView, fontUploaded.family)

            nameView.text = fontUploaded.family
            expandButton.visibility = if (fontUploaded.variants.size > 1) View.VISIBLE else View.GONE

            progressBar.visibility = View.VISIBLE
            nameView.typeface = null

            val activity = this@GoogleFontPicker.activity

            if (activity != null) {
                Fonts.loadTypeface(activity, fontUploaded) { typeface ->
                    if (adapterPosition == position) {
                        progressBar.visibility = View.INVISIBLE
                        nameView.typeface = typeface
                    }
                }
            }
        }
    }
}
