/*
 * Shows a bottom sheet listing the boards of one social account, fetched page by page from the
 * Pinterest v1 API, with a debounced search and a field for creating a board. Lists are kept in
 * Cache.boardsByKey under a key built from the account id plus the current search text, and the
 * adapter always reflects the list under defaultCacheKey. fetchItems captures the key before its
 * request, so a reply that arrives after the query has changed still updates its own cached list
 * but leaves the screen alone. A newly created board is pushed to the front of every cached list
 * for this account whose query it matches.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.dorderio.app.fragments.PaginatedRecyclerDialogFragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialNetworkAuthenticator
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.boardPicker
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.configureInput
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getTrimmedText
import com.dorderio.app.activity.ClickDispatcher
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.showViewToast
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.core.logError
import app.model.ScheduledPost
import app.model.SocialAccount
import okhttp3.FormBody
import java.net.URLEncoder
import org.json.JSONObject
import app.display.getStringRes
import app.search.TextMatcher

class BoardPicker : PaginatedRecyclerDialogFragment<ScheduledPost.Board>() {

    /**
     * Filled in onCreate, and every key and access-token string reads it, so nothing using them
     * may run before onCreate.
     */
    lateinit var target: SocialAccount

    override val screenName = "Board Picker"
    override val dialogType = DialogScreenFragment.Type.SHEET

    /**
     * Empty means the unfiltered board list; it changes only once the search text has settled.
     */
    var searchQuery = ""

    override val layoutRes: Int
        get() = R.layout.dialog_board_picker

    override val isEmptyStateEnabled: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the account from the "item" JSON argument; with no arguments a SocialAccount with
        // blank fields is used instead.
        target = arguments?.let {
            getJsonExtraFromBundle(it, "item", object : TypeToken<SocialAccount>() {})
        } ?: SocialAccount(App.THIS, "", "", null, "")
    }

    val dataKeyBase: String
        get() = "${screenName}_${target.id}"

    /**
     * For account id "42" and query "art" this gives "Board Picker_42_art"; with no query it is
     * just "Board Picker_42".
     */
    override val defaultCacheKey: String
        get() = buildString {
            append(dataKeyBase)

            if (searchQuery.isNotEmpty())
                append("_").append(searchQuery)
        }

    /**
     * Besides showing the items, it hides the search field while the unfiltered list under
     * dataKeyBase is missing or empty, even when a search list is showing.
     */
    override fun setCachedItems(items: Collection<ScheduledPost.Board>) {
        setItems(items)

        scheduleCheckForNewPage()

        view?.findViewById<FrameLayout?>(R.id.flSearch)?.run {
            visibility = if (Cache.boardsByKey[dataKeyBase].isNullOrEmpty())
                View.GONE
            else
                View.VISIBLE
        }
    }

    /**
     * Reads the cache for the current key, so switching searchQuery switches the list, and a key
     * never fetched yields an empty list.
     */
    override val itemsCopy: List<ScheduledPost.Board> get() = defaultCacheKey.let { sectionKey ->
        Cache.boardsByKey[sectionKey].orEmpty()
    }

    override fun getLayoutRes(viewType: Int): Int = if (viewType == Recycler.FOOTER_VIEW)
        R.layout.progress_pagination
    else
        R.layout.item_board

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        // Passes the list, both text fields and the create button to the boardPicker holders.
        boardPicker.boardList.set(recyclerView)

        boardPicker.textField.search.set(view?.findViewById(R.id.etSearch))
        boardPicker.textField.createNewBoard.set(view?.findViewById(R.id.etName))
        boardPicker.button.confirm.set(view?.findViewById(R.id.bCreateBoard))

        // Keeps the keyboard hidden when the sheet opens.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        requireView().findViewById<TextInputEditText>(R.id.etSearch).run {
            addOnTextChangedListener { s, _, _, _ ->
                s.toString().trim().let { query ->
                    // Only search once the text has stayed the same for the delay
                    runAfterDelay(500L) {
                        // Typing "ar" then "art" within 500 ms makes the first callback see "art"
                        // against its "ar" and do nothing, so only the "art" callback starts a
                        // search.
                        if (requireView().findViewById<TextInputEditText>(R.id.etSearch).getTrimmedText() == query) {
                            searchQuery = query
                            retryOrUpdate()
                        }
                    }
                }
            }

            configureInput()
        }

        // The keyboard's action key on the name field triggers the same click as tapping the
        // create button.
        requireView().findViewById<TextInputEditText>(R.id.etName).onImeAction {
            view?.findViewById<ImageView?>(R.id.bCreateBoard)?.callOnClick()
        }

        requireView().findViewById<ImageView>(R.id.bCreateBoard).setOnClickListener(ClickDispatcher(this, 29))
    }

    /**
     * Rejects a blank name with a toast on the field; otherwise it sends a POST only when
     * isSignInFlowStarted is true.
     */
    private val onCreateBoardClick: () -> Unit = {
        view?.findViewById<TextInputEditText?>(R.id.etName)?.getTrimmedText()?.let { boardName ->
            if (boardName.isEmpty())
                view?.findViewById<TextInputEditText?>(R.id.etName)?.showViewToast(R.string.must_not_be_empty)
            else if (isSignInFlowStarted) {
                showLoading(true)

                // POSTs the form field "name" to "boards/" with the access token as query string.
                FirestarterK<JSONObject>(activity, "boards/$accessTokenQuery",
                        FormBody.Builder().add("name", boardName).build(), "https://api.pinterest.com/v1/",
                        true) { response ->
                    val jo = response.result
                    when {
                        jo != null && jo.has("data") -> {
                            jo.getJSONObject("data").run {
                                view?.findViewById<TextInputEditText?>(R.id.etName)?.setText(null)

                                // The board takes its id and name from the response and is owned
                                // by the current account.
                                val new = ScheduledPost.Board(getString("id"), getString("name"), target.id)

                                Cache.boardsByKey.forEach { entry ->
                                    entry.value.let {
                                        @Suppress("UNCHECKED_CAST")
                                        val v = entry.value as MutableList<ScheduledPost.Board>

                                        // Lists cached for a search query only get the new board if it matches
                                        if ((entry.key == dataKeyBase || entry.key.startsWith(dataKeyBase + "_")) && entry.key.split("_").getOrNull(2).let { part ->
                                                    part == null || TextMatcher.DEFAULT.matches(new.name, part, false)
                                                }) {
                                            v.add(0, new)

                                            // Only the list shown on screen also gets the row
                                            // inserted in the adapter; the other cached lists pick
                                            // it up when they are shown.
                                            if (entry.key == defaultCacheKey)
                                                addOrRemoveItem(0, new)
                                        }
                                    }
                                }
                            }
                        }
                        // reauthenticate restarts OAuth and closes the sheet only when the
                        // activity is a SocialNetworkAuthenticator; otherwise nothing happens.
                        response.status == 401 -> reauthenticate()
                        response.status == 429 -> {
                            showFragmentToast(getStringRes(R.string.terrible_failure) + "\n" + getStringRes(R.string.please_try_again_soon))
                        }
                        else -> showRequestError()
                    }

                    // Runs after every outcome, success or error, so the loading state is always
                    // cleared.
                    clearLoading()
                }
            }
        }
    }

    override fun fetchItems(refresh: Boolean) {
        // Taken before the request so the reply can tell whether the user has since changed the
        // search.
        val key = defaultCacheKey
        val pagination = getRecyclerPagination()

        // The cursor is sent only when loading a further page; a refresh always starts at the
        // first page, e.g. "me/boards/?access_token=T&cursor=C" versus
        // "me/boards/?access_token=T".
        with("&cursor=${pagination.cursor}".takeUnless { refresh || pagination.cursor == null }.orEmpty()) {
            val query =
                if (searchQuery.isNotEmpty())
                    "me/search/boards/$accessTokenQuery$this&query=${URLEncoder.encode(searchQuery, "UTF-8")}"
                else
                    "me/boards/$accessTokenQuery$this"

            FirestarterK<JSONObject>(activity, query, null, "https://api.pinterest.com/v1/", true) { response ->
                val jo = response.result
                when {
                    jo != null && jo.has("data") -> {
                        val newItems = ArrayList<ScheduledPost.Board>().also {
                            jo.getJSONArray("data").mapJsonArrayTo(it) { joBoard ->
                                ScheduledPost.Board(joBoard.getString("id"), joBoard.getString("name"), target.id)
                            }
                        }

                        // A missing page cursor ends pagination, since morePages follows whether a
                        // cursor was returned.
                        pagination.cursor = jo.optJSONObject("page")?.optStringOrNull("cursor")
                        pagination.morePages = pagination.cursor != null

                        // A refresh replaces the cached list and stamps its time; a further page
                        // is appended to the existing list instead.
                        if (refresh) {
                            putCacheTime(key)
                            Cache.boardsByKey[key] = newItems

                            if (key == defaultCacheKey)
                                setCachedItems(newItems)
                        } else {
                            Cache.boardsByKey[key].let {
                                if (it == null) {
                                    // An append with no cached list for its key is logged, and the
                                    // page is dropped from the cache.
                                    logError(Exception("Broken pagination for key $key, now is $defaultCacheKey"))
                                } else {
                                    it.addAll(newItems)
                                }
                            }

                            if (key == defaultCacheKey)
                                addItems(newItems)
                        }
                    }
                    response.status == 401 -> {
                        // Errors for an outdated key are ignored, so a stale search reply cannot
                        // reauthenticate or show a toast.
                        if (key == defaultCacheKey)
                            reauthenticate()
                    }
                    response.status == 429 -> {
                        if (key == defaultCacheKey)
                            showFragmentToast(getStringRes(R.string.terrible_failure) + "\n" + getStringRes(R.string.please_try_again_soon))
                    }
                    else -> {
                        if (key == defaultCacheKey)
                            showRequestError()
                    }
                }

                clearLoading()
            }
        }
    }

    /** The account's boards are fetched when the sheet shows, unless they are held for the search already. */
    override fun onResume() {
        super.onResume()
        if (Cache.boardsByKey[defaultCacheKey] == null)
            fetchItems(true)
    }

    /**
     * The footer row uses the base holder with the pagination progress layout; every other row is
     * a board.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<ScheduledPost.Board> =
        if (viewType == Recycler.FOOTER_VIEW) super.createDefaultViewHolder(v, viewType) else BoardViewHolder(v)

    override fun setViewMargin(v: View, position: Int) {
        // Posts the board at this position as "cmdBoardSelected" and closes the sheet.
        Event("cmdBoardSelected", items[position]).post(0L)
        dismiss()
    }

    inner class BoardViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        val tvName: TextView = v.findViewById<TextView>(R.id.tvName)

        override fun bindItem(position: Int, item: ScheduledPost.Board) {
            tvName.text = item.name
        }
    }

    private fun reauthenticate() =
        activity.let { if (it is SocialNetworkAuthenticator) it else null }?.run {
            startOAuth(target.network, false)
            dismiss()
        }

    /**
     * Begins with "?", which is why the paging and search parameters are appended with "&".
     */
    val accessTokenQuery: String
        get() = "?access_token=${target.token}"

    companion object {
        /**
         * Lets code that has only a picker reference run its private create-board action.
         */
        @JvmStatic
        fun createBoard(picker: BoardPicker, view: View) = picker.onCreateBoardClick()
    }
}
