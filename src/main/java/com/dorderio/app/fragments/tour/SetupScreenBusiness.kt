/*
 * Shows a setup screen where the user picks a business or expertise category from the categories
 * held in Cache. The user can filter by search text and open subcategories, with categoryStack
 * holding the path of opened categories. itemsCopy supplies the top-level list and, once,
 * pre-selects industries already stored in the user details. refresh and setCacheData choose
 * between the top-level list and the last opened category's children, and setViewMargin changes
 * the selection and the Next state. onCreate must resolve userType from stored details; if it
 * cannot, onActivityCreated reports the problem and leaves the screen.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import androidx.core.text.htmlEncode
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.loadBusinessCategories
import com.dorderio.app.utilities.prefsKeyPrefix
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.putJsonExtraTyped
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.invitations.R
import com.google.android.material.color.MaterialColors
import com.google.gson.reflect.TypeToken
import app.core.fromHtmlCompat
import app.core.isBackNavigationAllowed
import app.core.logException
import kotlinx.android.synthetic.main.fragment_setup_business.*
import app.model.Category
import app.display.dpToPxInt
import app.display.getPrimaryIconColor
import app.display.getSecondaryIconColor
import app.display.getStringWithArgs
import app.display.getThemeColor
import app.display.toHexString
import app.onboarding.SetupRecyclerFragment

class SetupScreenBusiness : SetupRecyclerFragment<Category>() {
    /**
     * Both colours start at 0, which the ViewHolder init reads as "not yet computed".
     */
    private var selectedTextColor = 0
    private var unselectedTextColor = 0

    /**
     * Set when the fragment is recreated from saved state, or after itemsCopy has copied the
     * stored industries once, so those industries are never added twice.
     */
    private var wasRestored = false
    /**
     * Resolved in onCreate; while null, onCreateView stops early and onActivityCreated navigates
     * away.
     */
    private var userType: UserType? = null

    /**
     * Holds category aliases. setViewMargin leaves at most one entry, but restoring from user
     * details or the bundle can add several.
     */
    private var selectedIndustries: MutableList<String> = mutableListOf()
    /**
     * Empty means the top-level list is shown; otherwise the children of the last entry are shown.
     */
    private val categoryStack = mutableListOf<Category>()
    override val screen = Screen.SETUP_BUSINESS

    override fun setLoading(loading: Boolean) {
        super.setLoading(loading)
        setProgressVisibility(if (loading) View.VISIBLE else View.GONE)
    }

    /**
     * Back first closes one category level. When that returns to the top level while search text
     * is present, the search results are shown again instead of the plain list. It returns true
     * whenever a level was closed.
     */
    override fun handleBack(): Boolean =
        if (categoryStack.isEmpty()) super.handleBack() else {
            categoryStack.removeAt(categoryStack.lastIndex)
            if (categoryStack.isEmpty() && etSearch.getTrimmedText().isNotEmpty())
                filterCategories(etSearch.getTrimmedText())
            else
                refresh()
            true
        }

    /**
     * The search bar shows only at the top level and the expanded-category header only inside a
     * category. Category.otherCategory is appended to every non-null list.
     */
    fun setCacheData(collection: Collection<Category>?) {
        if (categoryStack.isEmpty()) {
            rlSearch?.visibility = View.VISIBLE
            rlExpandedCategory?.visibility = View.GONE
        } else {
            rlSearch?.visibility = View.GONE
            rlExpandedCategory?.visibility = View.VISIBLE
        }

        setItems(collection?.plus(Category.otherCategory))
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        onViewCreated(savedInstanceState)

        if (!isCacheDisabled)
            setupScrollListener()

        // 16dp padding goes on the left, right and bottom, with none on top.
        val sixteen = dpToPxInt(16)

        recyclerView.setPadding(sixteen, 0, sixteen, sixteen)

        if (userType == null)
            return

        // Both strings are joined and parsed as HTML together. NONPROFIT gets the expertise
        // wording and every other type gets the business wording.
        tvDescription.text = userType?.let { user ->
            "${getStringWithArgs(R.string.i_want_to_create_content_for_s, user.toColoredHtml(activity))}\n${getString(
                when (user) {
                    UserType.NONPROFIT -> R.string.our_main_area_of_expertise_is
                    else -> R.string.our_main_business_is
                })}"
        }?.let { fromHtmlCompat(it) }

        // A selection saved by onSaveInstanceState replaces the current one; if parsing yields
        // null, the existing list is kept.
        if (savedInstanceState?.containsKey("CATEGORIES") == true)
            selectedIndustries = savedInstanceState.getJsonExtraFromBundle("CATEGORIES", object : TypeToken<MutableList<String>>() {}) ?: selectedIndustries

        // CLIENTS may continue without picking a category.
        postNextEnabled(userType == UserType.CLIENTS || selectedIndustries.isNotEmpty())

        etSearch.addOnTextChangedListener { s, _, _, _ ->
            filterCategories(s.toString())
        }

        etSearch.clearFocusOnImeAction()

        // Falls back to popping this fragment only when handleBack did not consume the press.
        bBack.setOnClickListener {
            if (!handleBack())
                parentFragmentManager.popBackStack()
        }
    }

    /**
     * An empty query goes back to refresh. A non-empty query acts only when isSignInFlowStarted,
     * and it clears the stack so matches from all levels of Cache.allFilters show as one flat
     * list. For example, "art" matches any title containing "Art", ignoring case.
     */
    private fun filterCategories(string: String) {
        if (string.isEmpty())
            refresh()
        else if (isSignInFlowStarted) {
            categoryStack.clear()
            setCacheData(Cache.allFilters.filter { it.title?.contains(string, true) ?: false })
        }
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Category> = ViewHolder(v)

    /**
     * Besides returning the list, this getter triggers loading of the categories and the one-time
     * restore of stored industries.
     */
    override val itemsCopy: List<Category> get() {
        activity?.loadBusinessCategories()

        if (!wasRestored && Cache.allFilters.isNotEmpty()) {
            // The !! assumes user details exist whenever filters are loaded.
            val userDetails = Cache.getUserDetails()!!["company_industry"]

            if (userDetails != null) {

                // Only stored values that match an alias in Cache.allFilters are kept; unknown
                // values are dropped.
                userDetails.forEach { userIndustry ->
                    Cache.allFilters.firstOrNull { it.alias == userIndustry }?.alias?.let {
                        selectedIndustries.add(it)
                    }
                }

                if (userType != UserType.CLIENTS)
                    runAfterDelay {
                        postNextEnabled(selectedIndustries.isNotEmpty())
                    }
            }
            wasRestored = true
        }

        val search = etSearch.getTrimmedText()

        // With search text, matches come from all filters; otherwise the top-level
        // Cache.sizeFilters list is returned.
        return (if (search.isNotEmpty()) Cache.allFilters.filter {
            it.title?.contains(search, true) ?: false
        } else Cache.sizeFilters)
    }

    /**
     * Type 1 selects the "selected" layout in getLayoutRes, so a selection change needs a rebind
     * for the row to switch layouts.
     */
    override fun getItemViewType(i: Int): Int {
        return items[i].alias.let {
            if (it != null && selectedIndustries.contains(it)) 1 else 0
        }
    }

    fun getTopView(): View? = llTopHalf

    fun isMoreExact(): Boolean = false

    fun isPaginated(): Boolean = false

    /**
     * Acting on a selected item removes it and leaves nothing selected. Otherwise the item
     * replaces the whole selection. For example, with ["a"] selected and index i holding "b",
     * remove returns false, prevItems holds item a, the selection becomes ["b"], and a is
     * refreshed so it redraws unselected.
     */
    override fun setViewMargin(v: View, i: Int) {
        items[i].let { item ->
            item.alias?.let {
                if (!this.selectedIndustries.remove(it)) {
                    // Previous selections are looked up only among the items currently shown.
                    val prevItems = this.selectedIndustries.mapNotNull { itemAlias -> items.firstOrNull { it.alias == itemAlias } }
                    this.selectedIndustries.clear()
                    this.selectedIndustries.add(it)
                    prevItems.forEach {
                        refreshItem(it)
                    }
                }
                // The list index is converted with toAdapterPosition before notifying.
                notifyRangeChanged(toAdapterPosition(i), 1)
                postNextEnabled(userType == UserType.CLIENTS || this.selectedIndustries.isNotEmpty())
            }
        }
    }

    /**
     * Sends one "company_industry" pair per selected alias. onResult hides the progress and
     * returns true; the trailing block logs each alias and moves to SETUP_EMPLOYEES.
     */
    override fun onSubmit() {
        if (isSignInFlowStarted) {
            setProgressVisibility(View.VISIBLE)
            activity?.updateUserDetails(*selectedIndustries.map { Pair("company_industry", it) }.toTypedArray(),
                    onResult = {
                        setProgressVisibility(View.GONE)
                        true
                    }) {
                selectedIndustries.forEach { Analytics.logEvent("company_industry", mapOf("value" to it)) }
                showScreen(Screen.SETUP_EMPLOYEES)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no userType, the exception is logged and shown in the contact dialog, then the
        // screen pops back if allowed, or else opens the user type screen.
        if (userType == null) {
            IllegalStateException(prefsKeyPrefix() + "prefsKeyDetails").let { throwable ->
                throwable.logException()
                activity?.showContactErrorDialog(throwable = throwable)
            }

            if (isBackNavigationAllowed && parentFragmentManager.backStackEntryCount > 0)
                parentFragmentManager.popBackStack()
            else
                showScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any saved state counts as restored, so the selection comes from the "CATEGORIES" bundle
        // entry instead of the user details.
        wasRestored = savedInstanceState != null

        // The first stored value is compared with enum names after upper-casing, so "nonprofit"
        // resolves to NONPROFIT.
        Cache.getUserDetails()?.get("dorderio_general_use")?.firstOrNull()?.let {
            // A stored value that names no UserType constant leaves userType null.
            userType = UserType.values().firstOrNull { type -> type.name == it.toUpperCaseUs() }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Written as a JSON string list that onCreateView reads back.
        outState.putJsonExtraTyped("CATEGORIES", selectedIndustries, object : TypeToken<List<String>>() {})
    }

    /**
     * At the top level the list reloads from the cache; inside a category, the header shows its
     * title and the list its subcategories.
     */
    override fun refresh() {
        if (categoryStack.isEmpty())
            refreshFromCache()
        else
            categoryStack.last().let { category ->
                tvExpandedCategoryName?.text = category.title
                setCacheData(category.subcategories)
            }
    }

    internal inner class ViewHolder(v: View) : RecyclerListFragment2<Category>.BaseItemHolder(v, true) {
        val nameView: TextView = v.findViewById(R.id.tvName)
        /**
         * Null when tvName is not Checkable, in which case no check state is shown.
         */
        private val checkable = nameView as? Checkable
        private val expandView: View = v.findViewById(R.id.bExpand)

        init {
            // Text colours are computed once and shared by all holders
            if (selectedTextColor == 0 || unselectedTextColor == 0) {
                val windowColor = MaterialColors.getColor(v.context, android.R.attr.windowBackground, Color.WHITE)
                selectedTextColor = MaterialColors.layer(windowColor, getPrimaryIconColor(v.context), 1f)
                unselectedTextColor = MaterialColors.layer(windowColor, getSecondaryIconColor(v.context), 1f)
            }

            // The expand button opens the tapped category by pushing it onto the stack and
            // redrawing.
            setOnPositionClickListener(expandView) { position -> categoryStack.add(items[position]); refresh() }
        }

        override fun bindItem(position: Int, item: Category) {
            item.run {
                // An item without an alias is never checked.
                val checked = alias?.let { selectedIndustries.contains(it) } ?: false
                checkable?.isChecked = checked
                // Only when searching at the top level does the row show buildPath's result above
                // the title, coloured by check state. Both are HTML-escaped before wrapping; a
                // null or empty path shows the plain title.
                nameView.text = if (categoryStack.isEmpty()) {
                    if (this@SetupScreenBusiness.etSearch?.getTrimmedText()?.isNotEmpty() == true)
                        buildPath(Cache.sizeFilters)?.takeUnless(String?::isNullOrEmpty)?.let {
                           fromHtmlCompat(
                            """<font color='${(if (checked) selectedTextColor else unselectedTextColor).toHexString()}'>${it.htmlEncode()}</font><br/>${title?.htmlEncode()}""")
                        } ?: title
                    else
                        title
                } else
                    title
                // The expand button is hidden for categories without subcategories.
                expandView.visibility = if (subcategories.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Always true, so onCreateView never calls setupScrollListener.
     */
    override val isCacheDisabled get() = true

    override val layoutRes: Int get() = R.layout.fragment_setup_business
    override fun getLayoutRes(viewType: Int): Int = if (viewType == 1) R.layout.item_business_category_selected else R.layout.item_business_category_unselected
}
