package com.dorderio.app.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.test.googleFontPicker
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.invitations.R
import app.display.ResourceHelper
import kotlinx.android.synthetic.main.activity_google_fonts.*
import app.model.FontUploadedEvent
import org.jetbrains.anko.uiThread

class GoogleFontsActivity : RecyclerActivity<FontUploadedEvent>() {
    @JvmField
    var brandKitContext = BrandKitContext.defaultContext

    override val layoutId: Int
        get() = R.layout.activity_google_fonts

    override val menuId: Int
        get() = R.menu.language

    val selectedFonts = mutableSetOf<FontUploadedEvent>()

    override val isLoading: Boolean
        get() = Fonts.run {
            googleFonts.run {
                // Loading lasts while the font list is empty, while any font's brand kit state is
                // still unknown (null), or while a signed-in user has no brand kit fonts loaded
                // for this context.
                isEmpty() || any { it.isAddedTo(brandKitContext) == null } || (isNotLoggedIn() && brandKitContext.brandKitFonts == null)
            }
        }

    override val itemsCopy: List<FontUploadedEvent>
        get() = Fonts.run {
            val language = fontLanguage
            var itemsTemp: List<FontUploadedEvent> = googleFonts

            // "ALL" means no language filter. Any other code keeps only the fonts whose subsets
            // list that code.
            if (language != "ALL") {
                itemsTemp = itemsTemp.filterTo(ArrayList()) {
                    language in it.languages
                }
            }

            itemsTemp
        }

    companion object {
        @JvmField
        val defaultFlags = 0
    }

    val viewHolderSource: Int
        get() = R.layout.item_google_font_family

    override fun getItemLayoutId(viewType: Int) = viewHolderSource

    override fun onItemClick(row: View, position: Int) {
        val item = items[position]

        (recyclerView.findViewHolderForAdapterPosition(position + if (isEmptyAndCanLoad()) 1 else 0) as? GoogleFontsActivity.ViewHolder)?.setExpanded(item, !selectedFonts.contains(item))
    }

    /**
     * The match is case-insensitive and searches within the current language filter. An empty
     * query shows the unfiltered item set.
     */
    fun filterFonts(s: String = etSearch.getTrimmedText()) {
        if (s.isEmpty())
            setItems(itemsCopy)
        else
            setItems(itemsCopy.filter { it.name.contains(s, true) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("argBrandKitContext"))
            brandKitContext = BrandKitContext.values()[intent.getIntExtra("argBrandKitContext", -1)]

        setTitle(R.string.google_fonts)
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)
        initRecyclerView()

        googleFontPicker.textField.search.set(etSearch)

        val px = ResourceHelper.dpToPxInt(4)
        recyclerView.setPadding(px, px, px, px)

        // The list is refiltered on every text change, not only on the IME action.
        etSearch.addOnTextChangedListener { s, _, _, _ ->
            (this@GoogleFontsActivity).filterFonts(s.toString())
        }
        etSearch.clearFocusOnImeAction()
    }

    override fun createDefaultViewHolder(row: View, viewType: Int) = ViewHolder(row)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val r = super.onCreateOptionsMenu(menu)

        Fonts.apply {
            val code = fontLanguage

            menu.findItem(R.id.language)?.let {
                it.title = ResourceHelper.getStringWithArgs(R.string.font_language_s, getSubsetDisplayName(code))
                googleFontPicker.button.language.set(it)
            }

            // With no language filter the subtitle is cleared rather than showing a language name.
            setSubtitleMarquee(if (code == "ALL") null else getSubsetDisplayName(code))
        }

        return r
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.language -> Fonts.showLanguagePicker(this, etSearch, null)
            else ->
                return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFontLanguageSelected" -> {
                // Clearing the text also fires the text listener. setItemsSafely() then reloads
                // the list under the newly chosen language.
                etSearch?.text = null
                setItems(itemsCopy)
            }
        }
    }

    override fun onPause() {
        Fonts.releaseFontRequestThread(this)

        super.onPause()
    }

    override fun markLoaded() {
        // A refresh is requested only when nothing is still loading, meaning every font's brand
        // kit state is already known.
        val fetch = !isLoading

        brandKitContext.fetchFonts(context = this, onlyIfNewCredentials = fetch) { ok ->
            if (ok) {
                val fonts = Fonts.googleFonts
                // Fonts whose brand kit state is not known yet
                val fontsToCheck = fonts.filter { it.isAddedTo(brandKitContext) == null }
                // This captures the context now, so the background work uses the value from when
                // the fetch completed.
                val brandKitContext = this.brandKitContext

                if (fontsToCheck.isNotEmpty()) {
                    doAsyncLogged {
                        fontsToCheck.forEach {
                            // The result is true when the brand kit has this family and its source
                            // variants cover all of the font's variants, and false when they do
                            // not. It is null when brand kit fonts are missing or the family is
                            // absent.
                            it.setAddedTo(brandKitContext,
                                brandKitContext.brandKitFonts?.find { bkf -> bkf.family == it.family }?.sources?.map { bkfs -> bkfs.variant }?.containsAll(it.variants)
                            )
                        }

                        uiThread { activity ->
                            activity.clearLoading()
                            activity.filterFonts()
                        }
                    }
                } else {
                    clearLoading()
                    filterFonts()
                }
            } else {
                // On failure only the spinner is cleared. The list is not refiltered.
                clearLoading()
            }
        }
    }

    inner class ViewHolder(view: View) : RecyclerActivityViewHolder(view, true) {
        val progressBar: View = view.findViewById(R.id.progressBar)
        val tvFontFamily: TextView = view.findViewById(R.id.tvFontFamily)
        val llStyles: ViewGroup = view.findViewById(R.id.llStyles)
        val sEnabled: CompoundButton = view.findViewById(R.id.sEnabled)

        /**
         * This is true only while bindItem or a callback sets the switch from code rather than
         * from a user tap.
         */
        @JvmField
        var binding = false

        init {
            sEnabled.setOnCheckedChangeListener(FontCheckedListener(this, this@GoogleFontsActivity))
        }

        fun setExpanded(item: FontUploadedEvent, expanded: Boolean) {
            if (expanded)
                selectedFonts += item
            else
                selectedFonts -= item

            llStyles.removeAllViews()

            if (!expanded)
                return

            // Rows with no valid adapter position get no style views.
            getValidPosition()?.let { position ->
                val family = items[position]

                family.variants.mapNotNull {
                    // Variants with no matching style are skipped rather than shown in a
                    // sans-serif fallback.
                    family.getVariant(it, sansSerifFallback = false)
                }.forEach { uiBit ->
                    llStyles.inflateLayout(R.layout.font_style, false).run {
                        val pbIsLoading: View = findViewById(R.id.progressBar)
                        val tvFontFamily: TextView = findViewById(R.id.tvFontFamily)

                        tvFontFamily.text = uiBit.family

                        val tvStyle: TextView = findViewById(R.id.tvStyle)
                        tvStyle.text = uiBit.name

                        Fonts.loadTypefaceWithDefaultStyle(this@GoogleFontsActivity, uiBit, callback = {
                            if (currentPosition == position) {
                                pbIsLoading.visibility = View.INVISIBLE
                                tvFontFamily.typeface = it
                            }
                        })

                        llStyles.addView(this)
                    }
                }
            }
        }

        override fun bindItem(position: Int, item: FontUploadedEvent) {
            googleFontPicker.button.expand.set(itemView, item.name)
            googleFontPicker.button.use.set(sEnabled, item.name)

            binding = true
            // A known state wins. Otherwise the switch is checked when the brand kit family holds
            // every variant. Anything unresolved counts as unchecked.
            sEnabled.isChecked = (item.isAddedTo(brandKitContext) ?: brandKitContext.brandKitFonts?.find { it.family == item.family }?.sources?.map { it.variant }?.let { (item.variants - it).isEmpty() }) == true
            binding = false

            tvFontFamily.text = item.name
            // This resets a recycled row so it shows no previous font until the new typeface
            // loads.
            tvFontFamily.typeface = null
            progressBar.visibility = View.VISIBLE

            Fonts.loadTypefaceWithDefaultStyle(this@GoogleFontsActivity, item, callback = { typeface ->
                if (currentPosition == position) {
                    progressBar.visibility = View.INVISIBLE
                    tvFontFamily.typeface = typeface
                }
            })

            // Expansion is kept in selectedFonts, so it survives recycling.
            setExpanded(item, selectedFonts.contains(item))
        }
    }
}
