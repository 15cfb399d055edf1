/*
 * Shows a bottom-sheet list of countries, optionally limited to the codes passed under
 * ARG_COUNTRY_CODES, and posts the tapped country as a "cmdCountrySelected" event before closing.
 * The list is built in itemsCopy and kept in countries, which the search field then filters by
 * name. Entries coded "DISABLED" use a separate view type and holder, and taps on them are
 * ignored. A code list of fewer than 16 entries hides the search row entirely.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.countryPicker
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerListFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.invitations.R
import app.core.title
import kotlinx.android.synthetic.main.dialog_country_picker.*
import app.display.getResourceId
import com.dorderio.core.util.setImage

class CountryPicker : RecyclerListFragment<Country>() {

    override val screenTitle = "Country Picker"
    override val screenType = DialogScreenFragment.Type.SHEET

    /**
     * Holds the loaded, code-filtered list. While it is null, itemsCopy loads again and search
     * falls back to setItems.
     */
    var countries: List<Country>? = null

    /**
     * Loads all countries, passing a callback that shows an error toast and closes the sheet. A
     * supplied code list keeps only matching entries, in the loaded order rather than the
     * argument's order. A null result leaves countries null and yields an empty list.
     */
    override val itemsCopy: List<Country> get() =
        countries ?: Country.getAll(activity, {
            showFragmentToast(R.string.terrible_failure)
            dismiss()
        }).let { all ->
            val arrayList: ArrayList<String>? = arguments?.getStringArrayList(ARG_COUNTRY_CODES)

            val filtered = if (arrayList == null) all else all?.filterTo(arrayListOf()) { it.code in arrayList }
            countries = filtered
            filtered
        }.orEmpty()

    override fun getLayoutRes(viewType: Int) = R.layout.item_country

    // Entries coded "DISABLED" get their own view type
    override fun getItemViewType(position: Int) =
        if (items[position].code == "DISABLED") 1 else 0

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<Country> =
        if (viewType == 1)
            DisabledCountryViewHolder(v)
        else
            CountryViewHolder(v)

    override fun setViewMargin(v: View, i: Int) {
        items[i].let {
            // Taps on disabled entries do nothing, and the sheet stays open.
            if (it.code != "DISABLED") {
                Event("cmdCountrySelected", it).post(0)
                dismiss()
            }
        }
    }

    /**
     * A no-op for this picker.
     */
    override fun markLoaded() = Unit

    override val layoutRes = R.layout.dialog_country_picker

    override val isLoading = false

    override val isCacheDisabled = true

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // Registers the close button and the search field with countryPicker.
        countryPicker.button.close.set(bClose)
        countryPicker.textField.search.set(etSearch)

        // Short lists get no search field
        if ((arguments?.getStringArrayList(ARG_COUNTRY_CODES)?.size ?: Int.MAX_VALUE) < 16) {
            rlSearch.visibility = View.GONE
        } else {
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            etSearch.addOnTextChangedListener { s, _, _, _ ->
                val query = s.toString()
                val countries = countries
                // A non-empty query filters the cached list by name, case-insensitively and
                // untrimmed. An empty query, or no cached list yet, restores the full list through
                // setItems.
                if (query.isNotEmpty() && countries != null)
                    setCachedItems(countries.filterTo(arrayListOf()) { it.name.contains(query, true) })
                else
                    setItems()
            }

            etSearch.addTextReplacer()

            bClose.setOnClickListener { dismiss() }
        }

        // The title view is shown only when a non-empty title is set.
        if (!title.isNullOrEmpty())
            tvTitle.run {
                text = title
                visibility = View.VISIBLE
            }
    }

    inner class CountryViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        val flagView = v.findViewById<ImageView>(R.id.ivFlag)
        val nameView = v.findViewById<TextView>(R.id.tvName)

        override fun bindItem(position: Int, item: Country) {
            // Looks up the flag drawable by a name built from the lowercased code, so "FR"
            // resolves flag_fr.
            flagView.setImage("flag_${item.code.toLowerCaseUs()}".getResourceId("drawable"))
            nameView.text = item.name
        }
    }

    inner class DisabledCountryViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        val nameView = v.findViewById<TextView>(R.id.tvName)

        init {
            // Removes the row background for disabled entries.
            v.background = null
        }

        override fun bindItem(position: Int, item: Country) {
            // Registers the row with countryPicker under the entry's code.
            countryPicker.button.set(itemView, item.code)

            nameView.text = item.name
        }
    }

    companion object {
        /**
         * Argument key for the list of allowed country codes; its size also decides whether the
         * search row is shown.
         */
        const val ARG_COUNTRY_CODES = "argCountryCodes"
        const val INITIAL_POSITION = 0
    }
}
