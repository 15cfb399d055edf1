/*
 * A search mixin for an activity implementing ToolbarActivity connects a toolbar SearchView to
 * whichever current screen is Searchable. setupSearchMenu has to run when the menu is built: it
 * stores the menu items and search view, registers this object as query, expand and suggestion
 * listener, and restores a query the screen already has. Typed text passes through
 * onQueryTextChange, which records searchText and, when the screen does not handle the text, fills
 * suggestions after the screen's queryTime delay. Clicked suggestions and submits go through
 * submitQuery or the implementer's onQueryTextSubmit, and both text handlers update the shared
 * searchText inside synchronized(this). The unchecked casts of this to ToolbarActivity throw for
 * any other implementer.
 */
package com.dorderio.core.util

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat

import app.core.Searchable
import app.display.ResourceHelper
import app.menu.SuggestionAdapter

import com.dorderio.invitations.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.view.ArrayAdapterSearchView

/**
 * Search support for a [ToolbarActivity], delegating to its current screen when that screen is
 * [Searchable].
 */
interface Search :
    SearchView.OnQueryTextListener,
    MenuItem.OnActionExpandListener,
    SearchView.OnSuggestionListener
{
    // The action a screen chooses through submitFor for a clicked suggestion; a null choice is
    // treated as SUGGESTION.
    enum class Submit {
        SUGGESTION,
        QUERY_FROM_BUTTON,
        QUERY,
        NOTHING
    }

    // searchView is set only when the search item's action view is a SearchView.
    var searchView: SearchView?

    var searchAction: MenuItem?

    var placeholder: MenuItem?

    var searchText: String

    // Evaluated on every access, so it follows screen changes; it is null when the current screen
    // is not Searchable.
    val searchable: Searchable?
        get() = (this as ToolbarActivity).currentScreen as? Searchable

    // Returns false when there is no current screen.
    fun canSearch(): Boolean = (this as ToolbarActivity).currentScreen?.isSearchEnabled ?: false

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        // The visibility is captured before collapsing, so it can be put back after the delay.
        val mainProgressVisibility = (this as ToolbarActivity).progressVisibility

        // Collapsing while the screen still holds a query submits null, as setupSearchMenu does
        // when no searchable screen is shown.
        if (searchable?.query?.isNotEmpty() == true)
            onQueryTextSubmit(null)

        if (mainProgressVisibility != null) {
            runAfterDelay {
                val currentVisibility = (this as? ToolbarActivity)?.progressVisibility
                // Restores only a value that changed during the delay; a capture of VISIBLE that
                // is now GONE is set back to VISIBLE.
                if (mainProgressVisibility != currentVisibility) {
                    // A hidden progress bar is not restored over one that is only invisible now
                    if (
                        mainProgressVisibility != View.GONE ||
                        currentVisibility != View.INVISIBLE
                    ) {
                        (this as? ToolbarActivity)?.progressVisibility = mainProgressVisibility
                    }
                }
            }
        }

        // A missing screen, or one returning true, allows the collapse; only an explicit false
        // blocks it.
        return searchable?.onMenuItemActionCollapse(item) != false
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        // Focus is requested in a posted runnable, so it runs after the expand has been handled.
        searchView?.post { searchView?.let { searchView ->
            searchView.requestFocus()
        } }

        return searchable?.onMenuItemActionExpand(item) != false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        synchronized(this) {
            // Whitespace is trimmed and null becomes an empty string.
            val query = newText?.trim()?.toString().orEmpty()
            searchText = query
            val q = searchable
            // A screen that returns true handles the text itself, and then no suggestions are
            // scheduled.
            val handled = q?.onQueryTextChange(query) ?: false

            if (!handled && q != null) {
                // Suggestions are only shown if the query and screen are still the same after the delay
                runAfterDelay(q.queryTime) {
                    if (query == searchText && q == searchable) {
                        // Suggestions are skipped once the view has no context, and only an
                        // ArrayAdapterSearchView can show them.
                        if (searchView?.context != null) {
                            (searchView as? ArrayAdapterSearchView)?.let { view ->
                                val suggestions = q.getSuggestions(query)
                                // Suggestions win; results are shown only when getSuggestions
                                // returns null, and when both are null the adapter stays as it
                                // was.
                                if (suggestions != null)
                                    view.adapter = SuggestionAdapter(view.context, query, suggestions, q.isCaseSensitive)
                                else
                                    q.getResults(query)?.let {
                                        view.adapter = SuggestionAdapter(view.context, query, it, q.isCaseSensitive)
                                    }
                            }
                        }
                    }
                }
            }

            // The screen's answer is returned, or false when no searchable screen is shown.
            return handled
        }
    }

    // Implementers supply this; it is also called with null on collapse and when no searchable
    // screen is visible.
    override fun onQueryTextSubmit(query: String?): Boolean

    override fun onSuggestionClick(position: Int): Boolean {
        val adapter = (searchView as? ArrayAdapterSearchView)?.adapter
        val selectedSuggestion = adapter?.getItem(position)
        // A null item skips submitFor and takes the SUGGESTION path with an empty string.
        val action = if (selectedSuggestion == null) null else searchable?.submitFor(selectedSuggestion)

        when (action ?: Submit.SUGGESTION) {
            Submit.NOTHING -> {}
            Submit.SUGGESTION -> {
                val suggestion = selectedSuggestion?.toString().orEmpty()

                // An empty suggestion is not submitted, but onSuggestionSelected still receives
                // it.
                suggestion.takeIf { it.isNotEmpty() }?.let {
                    // Bracketed content tags are stripped from the suggestion before submitting it
                    val sanitized = suggestion
                        .replace(Regex("[\\[({\u27e8\uff08].*?[])}\u27e9\uff09]"), "")
                        .trim()

                    // "Dinner [2] (tag)" becomes "Dinner"; the opening and closing brackets need
                    // not be of the same kind, and refreshResults false means the screen only
                    // validates the text.
                    submitQuery(sanitized, refreshResults = false)
                }

                searchable?.onSuggestionSelected(suggestion)
            }
            // A button-style choice goes through the implementer's submit with the current
            // searchText, while QUERY only validates it through submitQuery.
            Submit.QUERY_FROM_BUTTON -> onQueryTextSubmit(searchText)
            Submit.QUERY -> submitQuery(searchText, refreshResults = false)
        }

        // Always reports the click as handled, so the SearchView does not run its own suggestion
        // action.
        return true
    }

    fun restoreSearchText(savedInstanceState: Bundle?) {
        savedInstanceState?.takeIf { it.containsKey("search_text") }?.let {
            // Runs only when the key is present; the !! throws if the stored value is null.
            searchText = it.getString("search_text")!!
        }
    }

    fun setupSearchMenu(
        shouldHideInvisibleActions: Boolean,
        menu: Menu,
        @StringRes queryHint: Int = android.R.string.search_go,
        searchViewContentDescription: String? = null,
        queryTextContentDescription: String? = null
    ): Boolean {
        // Either item may be missing from the menu, so every later use is null-safe.
        placeholder = menu.findItem(R.id.placeholder)
        searchAction = menu.findItem(R.id.search)

        if (searchViewContentDescription != null && searchAction != null)
            MenuItemCompat.setContentDescription(searchAction, searchViewContentDescription)

        (searchAction?.actionView as? SearchView)?.let {
            searchView = it
            // The search view is stretched to fill the action bar.
            it.layoutParams = ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.queryHint = ResourceHelper.getString(queryHint)
            if (queryTextContentDescription != null)
                // The inner text field is looked up by id inside the SearchView.
                it.findViewById<View>(R.id.search_src_text)?.contentDescription = queryTextContentDescription
            it.setOnQueryTextListener(this)
        }

        searchAction?.setOnActionExpandListener(this)

        // q is set only when the screen is Searchable and reports isSearchVisible.
        val q = searchable.takeIf { it?.isSearchVisible == true }

        // At most one of the two items is visible: search for a visible searchable screen, and the
        // placeholder when there is none but the screen can search.
        searchAction?.isVisible = q != null
        placeholder?.isVisible = q == null && canSearch()

        searchView?.setOnSuggestionListener(this)

        // With no visible searchable screen, null is submitted. Otherwise an existing query
        // re-expands the view and fills it without submitting, then clears focus.
        if (q == null)
            onQueryTextSubmit(null)
        else if (q.query.isNotEmpty()) {
            searchAction?.expandActionView()
            searchView?.apply {
                if (isIconified)
                    isIconified = false
                setQuery(q.query, false)
                clearFocus()
            }
        }

        // The caller's flag is passed through unchanged.
        return shouldHideInvisibleActions
    }

    fun submitQuery(
        query: String?,
        refreshResults: Boolean
    ): Boolean {
        synchronized(this) {
            // The trimmed text is recorded as searchText even when it is not handled.
            val text = query?.trim()?.toString().orEmpty()
            searchText = text

            val handled = searchable?.run {
                // When the text equals the screen's current query, nothing is called and false is
                // returned. refreshResults has the screen's own submit run; otherwise it only validates.
                this.query != text && if (refreshResults) onQueryTextSubmit(text) else isValidQuery(text)
            } == true

            // On success the view collapses to its icon and shows the text, and the false flag
            // stops the view from submitting again.
            if (handled) {
                searchView?.run {
                    isIconified = true
                    setQuery(text, false)
                }
            }

            // Focus is cleared whether or not the query was handled.
            searchView?.clearFocus()
            return handled
        }
    }

}
