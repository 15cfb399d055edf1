package app.core

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import app.menu.SuggestionAdapter
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Search

interface Searchable : SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    val isSearchVisible: Boolean
    var query: String

    /**
     * Stores [query] and, if this pager is usable, submits it to each usable page that is [Searchable].
     *
     * @param reload If true, the pages are reloaded before the query is submitted.
     *
     * @return Always true.
     */
    fun PagerScreenFragment.searchPager(query: String, reload: Boolean): Boolean {
        // The query is stored even when the pager is not usable, in which case nothing is
        // submitted.
        this@Searchable.query = query

        if (isUsable()) {
            if (reload)
                // Pages are reloaded first so the query is submitted to the reloaded pages. Empty
                // or unusable slots and non-Searchable pages are skipped.
                reloadPages(true)

            (0 until count)
                .map { fragments[it] as ScreenFragment? }
                .filter { it?.isUsable() == true && it is Searchable }
                .forEach {
                    (it as Searchable).onQueryTextSubmit(query)
                }
        }

        return true
    }

    val queryTime: Long

    /** Whether [query] is worth submitting. */
    fun isValidQuery(query: String): Boolean = query.isNotEmpty()

    val isCaseSensitive: Boolean
    fun getSuggestions(query: String): Array<Any>? = null
    fun getResults(query: String): List<Any>? = null

    fun onSuggestionSelected(suggestion: String)

    fun submitFor(suggestion: Any): Search.Submit = Search.Submit.SUGGESTION

    /** Whether this item matches [query], honouring [isCaseSensitive]. */
    fun String.matchesQuery(query: String): Boolean {
        return SuggestionAdapter.helper.matches(this, query, isCaseSensitive)
    }

    fun String.isQueryMatch(): Boolean = matchesQuery(query)

    fun submitQuery(query: String): Boolean = onQueryTextSubmit(query)

    /** Restores [query] from [arguments] if given, otherwise from [savedState]. */
    fun restoreQuery(savedState: Bundle?, arguments: Bundle?) {
        // Non-null arguments win even if they lack the key, so savedState is ignored. A missing
        // key or two null bundles give an empty query.
        query = (arguments ?: savedState)?.getString("search_query", "").orEmpty()
    }

    fun saveQuery(outState: Bundle) {
        // Must match the key restoreQuery reads.
        outState.putString("search_query", query)
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling.
     */
    override fun onQueryTextChange(newText: String): Boolean = false

}
