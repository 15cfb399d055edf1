/*
 * Shows a searchable sheet of languages and reports the one the user taps. The list is loaded once
 * through Language.load on the first read of itemsCopy and cached in languages, and the search
 * field's listener filters that cached copy. Tapping a row posts a "cmdLanguageSelected" Event
 * carrying the chosen Language, then closes the sheet, so callers learn the choice through the
 * event bus rather than a return value.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.utilities.test.languagePicker
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerListFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.showKeyboardOnFocus
import com.dorderio.invitations.R
import kotlinx.android.synthetic.main.dialog_language_picker.*

class LanguagePicker : RecyclerListFragment<Language>() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override val layoutId = R.layout.dialog_language_picker
    override val cacheLayoutWhenUsed = true
    override val screenName = "Language Picker"
    override val dialogType: DialogScreenFragment.Type = DialogScreenFragment.Type.SHEET
    override val isLoading: Boolean
        get() = false

    private var languages: List<Language>? = null
    // Returns the cached list when present; otherwise it loads the list, caches it, and falls back
    // to an empty list if the load yields null, in which case nothing is cached and the next read
    // loads again.
    override val itemsCopy: List<Language>
        get() = languages ?: Language.load(activity, true, true) {
            // Failure callback for the load: the user is told and the sheet closes, since there is
            // nothing to pick from.
            showFragmentToast(R.string.terrible_failure)
            dismiss()
        }.also {
            languages = it
        } ?: emptyList()

    override fun fetchItems(refresh: Boolean) {}

    override fun setViewMargin(view: View, tag: Int) {
        // The tag is used as an index into items, so it must be the tapped row's position in the
        // current, possibly filtered, list.
        Event("cmdLanguageSelected", items[tag]).post(0L)
        dismiss()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        languagePicker.button.close.set(bClose)
        languagePicker.textField.search.set(etSearch)

        // Keeps the keyboard closed when the sheet opens; showKeyboardOnFocus below raises it only
        // once the search field gains focus.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        etSearch.addOnTextChangedListener { s, _, _, _ ->
            val query = s.toString()
            // Local copy so the nullable property can be smart-cast inside the filter.
            val languages = languages
            // Filtering needs the cached list, so before itemsCopy has been read a typed query
            // falls through to setItems() just like an empty one.
            if (query.isNotEmpty() && languages != null) {
                // Match the query against any of the language's names
                setItems(languages.filter {
                    // Matching ignores case, so "ESP" matches a native name containing "Español".
                    it.name.contains(query, true) ||
                            it.nativeName.contains(query, true) ||
                            it.extraNames?.any { name -> name.contains(query, true) } ?: false
                })
            } else {
                setItems()
            }
        }

        etSearch.showKeyboardOnFocus()
        bClose.setOnClickListener { dismiss() }
    }

    // ViewHolder ------------------------------------------------------------------------------------

    override fun createDefaultViewHolder(view: View, viewType: Int) = LanguageViewHolder(view)

    override fun getItemLayoutRes(viewType: Int) = R.layout.item_language

    inner class LanguageViewHolder(view: View) : BaseRecyclerViewHolder(view) {

        private val nameView = view.findViewById<TextView>(R.id.tvName)

        override fun bindItem(position: Int, item: Language) {
            // Registers the row view under the language code through the test helper so each row
            // can be found by its code.
            languagePicker.button.set(itemView, item.code)

            nameView.text = item.nativeName
        }

    }
}
