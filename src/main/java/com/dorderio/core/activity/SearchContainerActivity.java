package com.dorderio.core.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.dorderio.invitations.R;

import com.dorderio.core.util.Search;

import app.search.SuggestionsAdapter;

/**
 * Container activity with a search action in its options menu. It keeps the menu items, the
 * SearchView and the current query that Search.DefaultImpls works on.
 */
public class SearchContainerActivity extends ContainerActivity implements Search {

    public MenuItem placeholder;
    public MenuItem searchAction;
    public SearchView searchView;
    /**
     * Written to the saved state under "search_text".
     */
    public String searchText = "";

    @Override
    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public boolean closeSearch() {
        return Search.DefaultImpls.closeSearch(this);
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

    /**
     * The helper's own result is ignored. The caller's result is passed through unchanged.
     */
    @Override
    public boolean setupSearchMenu(boolean result, Menu menu, int menuItemId, String hint, String query) {
        Search.DefaultImpls.setupSearchMenu(this, result, menu, menuItemId, hint, query);
        return result;
    }

    @Override
    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * Search state is set up before super.onCreate, so it is already in place while the base class
     * creates the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Search.DefaultImpls.onCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * The menu from super is built first, and its result is what this method returns.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Bit mask 28 leaves the last three arguments at their defaults
        return Search.DefaultImpls.setupSearchMenu$default(this, super.onCreateOptionsMenu(menu), menu, 0, null, null, 28, null);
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

    /**
     * The true argument is passed on every keyboard submit.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return Search.DefaultImpls.submitQuery(this, query, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after super's state. Any code restoring the query must read the same "search_text"
        // key.
        outState.putString("search_text", getSearchText());
    }

    /**
     * Always reports the click as handled once the helper has run.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        Search.DefaultImpls.onSuggestionClick(this, position);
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

    @Override
    public SuggestionsAdapter getSuggestionsAdapter() {
        return Search.DefaultImpls.getSuggestionsAdapter(this);
    }

    /**
     * Reports selection as handled without doing anything else.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return true;
    }
}
