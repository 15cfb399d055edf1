/*
 * Adds a search field to a container activity's options menu and implements the Search contract,
 * mostly by passing this activity to the matching Search.DefaultImpls function. The activity keeps
 * the menu items, the SearchView and the current search text, which the defaults set and read
 * through these accessors. The text is restored before the superclass builds the activity and
 * saved under "search_text" with the instance state.
 */
package com.dorderio.core.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.dorderio.invitations.R;

import com.dorderio.core.util.Search;

import android.widget.ListAdapter;

import app.core.Searchable;
import com.dorderio.core.view.ArrayAdapterSearchView;

public class SearchContainerActivity extends ContainerActivity implements Search {

    public MenuItem placeholder;
    public MenuItem searchAction;
    public SearchView searchView;
    /**
     * Starts empty; changed through setSearchText and the restore step.
     */
    public String searchText = "";

    @Override
    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    /** Collapses the search field when it is open; true when it was. */
    public boolean closeSearch() {
        // Does nothing when the menu has not set the search action yet or the field is already
        // closed.
        if (searchAction != null && searchAction.isActionViewExpanded()) {
            searchAction.collapseActionView();
            return true;
        }
        return false;
    }

    @Override
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public int getMenuId() {
        return R.menu.search;
    }

    @Override
    public MenuItem getSearchAction() {
        return searchAction;
    }

    @Override
    public boolean setupSearchMenu(boolean result, Menu menu, int menuItemId, String hint, String query) {
        // The setup result is not used; the superclass's menu result is returned unchanged.
        Search.DefaultImpls.setupSearchMenu(this, result, menu, menuItemId, hint, query);
        return result;
    }

    @Override
    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restored before super.onCreate, so the field already holds the saved text while the
        // superclass sets up the activity.
        restoreSearchText(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The last three arguments are the defaults of setupSearchMenu.
        return setupSearchMenu(super.onCreateOptionsMenu(menu), menu, android.R.string.search_go, null, null);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return Search.DefaultImpls.onMenuItemActionCollapse(this, item);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return Search.DefaultImpls.onMenuItemActionExpand(this, item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return Search.DefaultImpls.onQueryTextChange(this, newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting from the keyboard always asks for the results to be refreshed.
        return Search.DefaultImpls.submitQuery(this, query, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The superclass saves its state first, then the current text is added under
        // "search_text".
        outState.putString("search_text", getSearchText());
    }

    @Override
    public boolean onSuggestionClick(int position) {
        Search.DefaultImpls.onSuggestionClick(this, position);
        // Always returns true, which tells the SearchView that the click was handled.
        return true;
    }

    @Override
    public void setPlaceholder(MenuItem placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public void setSearchAction(MenuItem searchAction) {
        this.searchAction = searchAction;
    }

    @Override
    public MenuItem getPlaceholder() {
        return placeholder;
    }

    @Override
    public String getSearchText() {
        return searchText;
    }

    /** The adapter of the suggestions the search field shows, null without one. */
    public ListAdapter getSuggestionsAdapter() {
        // Only an ArrayAdapterSearchView has an adapter to give.
        return searchView instanceof ArrayAdapterSearchView ? ((ArrayAdapterSearchView) searchView).getAdapter() : null;
    }

    @Override
    public Searchable getSearchable() {
        return Search.DefaultImpls.getSearchable(this);
    }

    @Override
    public boolean canSearch() {
        return Search.DefaultImpls.canSearch(this);
    }

    @Override
    public void restoreSearchText(Bundle savedInstanceState) {
        Search.DefaultImpls.restoreSearchText(this, savedInstanceState);
    }

    @Override
    public boolean submitQuery(String query, boolean refreshResults) {
        return Search.DefaultImpls.submitQuery(this, query, refreshResults);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Selecting a suggestion by moving through the list is marked handled and does nothing
        // else.
        return true;
    }
}
