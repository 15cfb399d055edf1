/*
 * Lists Facebook albums fetched through a Graph request made with currentToken, with a search
 * field that filters them by name. refreshFromNetwork issues the request, albums holds the result
 * and backs itemsCopy, and setCachedItems applies the current search term before calling setItems.
 * A text change in the search field calls reload, and a cmdLoadFacebookAlbums event calls
 * retryOrUpdate. The list, the search field and each row view are registered with imagePicker.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.currentToken
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.setupTextField
import com.dorderio.core.util.withPlaceholderAndError
import com.dorderio.invitations.R
import com.facebook.GraphRequest
import app.recycler.decor.SpacingItemDecoration
import kotlinx.android.synthetic.main.fragment_facebook_album_picker.*
import com.dorderio.app.model.FacebookAlbum
import app.menu.SuggestionAdapter
import app.display.ResourceHelper

class FacebookAlbumPicker : RecyclerListFragment2<FacebookAlbum>() {
    override val screen = Screen.FACEBOOK_ALBUM_PICKER

    override val isEmptyStateEnabled get() = true
    val isLoadMoreEnabled get() = false

    /**
     * True only while a token exists and no items are shown yet; with a null token it stays false.
     */
    override val isLoading get() = currentToken != null && isEmpty

    override fun setCachedItems(collection: Collection<FacebookAlbum>?) {
        // The search box shows only for two or more albums, e.g. a null collection counts as size
        // 0 and gives GONE.
        etSearch?.visibility = if ((collection?.size ?: 0) > 1) View.VISIBLE else View.GONE
        val searchTerm = etSearch?.getTrimmedText()

        // A null term, or one that is empty after trimming, shows the whole collection unfiltered.
        if (searchTerm.isNullOrEmpty())
            setItems(collection)
        else
            setItems(
                collection?.filter {
                    SuggestionAdapter.helper.matches(it.name, searchTerm, false)
                }
            )
    }

    override fun onCreateView(bundle: Bundle?) {
        onViewCreated(bundle)

        if (isScrollListenerNeeded)
            setupScrollListener()

        imagePicker.facebookSourceList.set(recyclerView)

        imagePicker.textField.searchFacebook.set(etSearch)

        recyclerView.addItemDecoration(
            SpacingItemDecoration(
                this,
                margin = 0, marginBetween = ResourceHelper.dpToPxInt(1)
            )
        )

        etSearch.setupTextField()

        // Each text change reloads the list so that the new search term is used.
        etSearch.addOnTextChangedListener { _, _, _, _ ->
            reload()
        }
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v, true) {
        val title: TextView = v.findViewById(R.id.tvTitle)
        val image: ImageView = v.findViewById(R.id.ivImage)

        override fun bindItem(position: Int, item: FacebookAlbum) {
            title.text = item.name

            // The album with id "me" is loaded with a null URL, so it shows the person
            // placeholder, and it is registered as the tagged button rather than as an album
            // button.
            if (item.id == "me") {
                imagePicker.button.facebookTagged.set(itemView)

                loadImageUrl(null, image, modification = {
                    it.withPlaceholderAndError(R.drawable.ic_person_gray_24dp)
                })
            } else {
                imagePicker.button.facebookAlbum.set(itemView, item.name)
                // The holder itself is passed as the onError handler for the cover image.
                recycler?.loadImageWithView(item.picture, image, onError = this)
            }
        }
    }

    override fun createDefaultViewHolder(v: View, viewType: Int) = ViewHolder(v)
    override fun getLayoutRes(viewType: Int) = R.layout.item_facebook_album

    override val itemsCopy get() = albums

    override fun setViewMargin(view: View, position: Int) {
        // Posts the album at this position, not the view, as the payload of cmdLoadFacebookAlbum.
        Event("cmdLoadFacebookAlbum", items[position]).post()
    }

    /**
     * Only cmdLoadFacebookAlbums triggers retryOrUpdate; any other command is ignored.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdLoadFacebookAlbums" -> retryOrUpdate()
        }
    }

    @JvmField var albums: List<FacebookAlbum> = mutableListOf()

    override fun refreshFromNetwork() {
        GraphRequest.newGraphPathRequest(currentToken, "me/albums", Callback(this)).apply {
            // The assignment replaces parameters with a fresh Bundle, so the fields entry has to
            // be added after it or it would be lost.
            parameters = Bundle().apply {
                putInt("limit", 5000)
            }
            // These are the fields that FacebookAlbumFromJson reads: name, plus picture nested
            // inside cover_photo.
            parameters.putString("fields", "name,cover_photo{picture}")
            executeAsync()
        }
    }

    override val layoutRes: Int
        get() = R.layout.fragment_facebook_album_picker
}
